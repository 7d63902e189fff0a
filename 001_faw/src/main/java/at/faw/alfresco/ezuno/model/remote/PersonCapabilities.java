/*
 * Holds the capability flags of a person answer. Jackson fills them through the getIsX and setIsX
 * accessors, which map to the JSON names isAdmin, isGuest and isMutable.
 */
package at.faw.alfresco.ezuno.model.remote;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The "capabilities" of a person answer: {@code {"isAdmin":..,"isGuest":..,"isMutable":..}}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PersonCapabilities extends JSONModel {

	/**
	 * The flags are boxed, so a flag missing from the answer stays null, which callers can tell
	 * apart from false.
	 */
	private Boolean isAdmin;
	private Boolean isGuest;
	private Boolean isMutable;

	public Boolean getIsAdmin() {
		return isAdmin;
	}

	public void setIsAdmin(Boolean isAdmin) {
		this.isAdmin = isAdmin;
	}

	public Boolean getIsGuest() {
		return isGuest;
	}

	public void setIsGuest(Boolean isGuest) {
		this.isGuest = isGuest;
	}

	public Boolean getIsMutable() {
		return isMutable;
	}

	public void setIsMutable(Boolean isMutable) {
		this.isMutable = isMutable;
	}
}
