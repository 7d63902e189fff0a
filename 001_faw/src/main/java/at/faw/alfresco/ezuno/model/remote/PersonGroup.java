/*
 * Binds one group entry of a person answer through its setters, keeping the group's authority name
 * and its display name; keys in the entry that have no matching property are skipped instead of
 * failing the mapping.
 */
package at.faw.alfresco.ezuno.model.remote;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One of the "groups" of a person answer: {@code {"itemName":"GROUP_x","displayName":..}}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PersonGroup extends JSONModel {

	private String itemName;
	private String displayName;

	public String getItemName() {
		return itemName;
	}

	public void setItemName(String itemName) {
		this.itemName = itemName;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
}
