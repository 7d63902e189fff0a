/*
 * Binds one activity feed entry as a plain bean, filled through its setters. It holds the users
 * involved, the site, when the activity was posted, what kind of activity it is and its summary;
 * keys with no matching property are ignored.
 */
package at.faw.alfresco.ezuno.model.remote;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;

/**
 * One entry of the user's activity feed (/api/activities/feed/user). The summary is a JSON string
 * with the activity's details (title, nodeRef, page, names ...).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UserActivity extends JSONModel {

	/**
	 * This is a primitive, so an entry that has no id leaves it at 0.
	 */
	private long id;
	private String siteNetwork;
	private String feedUserId;
	private String postUserId;
	private Date postDate;
	private String activityType;
	/**
	 * This is kept as the raw JSON text and nothing in this class parses it, so a caller must
	 * decode it to reach the details.
	 */
	private String activitySummary;
	private String appTool;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getSiteNetwork() {
		return siteNetwork;
	}

	public void setSiteNetwork(String siteNetwork) {
		this.siteNetwork = siteNetwork;
	}

	public String getFeedUserId() {
		return feedUserId;
	}

	public void setFeedUserId(String feedUserId) {
		this.feedUserId = feedUserId;
	}

	public String getPostUserId() {
		return postUserId;
	}

	public void setPostUserId(String postUserId) {
		this.postUserId = postUserId;
	}

	public Date getPostDate() {
		return postDate;
	}

	public void setPostDate(Date postDate) {
		this.postDate = postDate;
	}

	public String getActivityType() {
		return activityType;
	}

	public void setActivityType(String activityType) {
		this.activityType = activityType;
	}

	public String getActivitySummary() {
		return activitySummary;
	}

	public void setActivitySummary(String activitySummary) {
		this.activitySummary = activitySummary;
	}

	public String getAppTool() {
		return appTool;
	}

	public void setAppTool(String appTool) {
		this.appTool = appTool;
	}
}
