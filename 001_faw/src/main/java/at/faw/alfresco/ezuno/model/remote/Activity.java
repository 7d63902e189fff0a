/*
 * Carries the fields of one activity post as a plain bean that Jackson writes to JSON. Because of
 * NON_NULL, only the properties that were set appear in the body, so unset ones such as page or
 * parentNodeRef are left out rather than sent as null.
 */
package at.faw.alfresco.ezuno.model.remote;

import at.faw.alfresco.ezuno.common.support.ToStringStyle;

import com.fasterxml.jackson.annotation.JsonInclude;

import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * An activity to post to the activity service (/slingshot/activity/create), e.g. a document
 * downloaded in a site's document library.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Activity extends JSONModel {

	/**
	 * Each field is written under the name of its getter's property, e.g. appTool as "appTool".
	 */
	private String type;
	private String site;
	private String title;
	private String appTool;
	private String nodeRef;
	private String parentNodeRef;
	private String page;

	public Activity() {
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getSite() {
		return site;
	}

	public void setSite(String site) {
		this.site = site;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getAppTool() {
		return appTool;
	}

	public void setAppTool(String appTool) {
		this.appTool = appTool;
	}

	public String getNodeRef() {
		return nodeRef;
	}

	public void setNodeRef(String nodeRef) {
		this.nodeRef = nodeRef;
	}

	public String getParentNodeRef() {
		return parentNodeRef;
	}

	public void setParentNodeRef(String parentNodeRef) {
		this.parentNodeRef = parentNodeRef;
	}

	public String getPage() {
		return page;
	}

	public void setPage(String page) {
		this.page = page;
	}

	@Override
	public String toString() {
		// Lists the field values by reflection in the value style, so a new field shows up here
		// without changing this method.
		return ToStringBuilder.reflectionToString(this, ToStringStyle.VALUE_STYLE);
	}
}
