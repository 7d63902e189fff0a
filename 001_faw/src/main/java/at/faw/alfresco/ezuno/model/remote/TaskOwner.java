package at.faw.alfresco.ezuno.model.remote;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The owner of a workflow task: {@code {"userName":..,"firstName":..,"lastName":..}}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TaskOwner extends JSONModel {

	private String userName;
	private String firstName;
	private String lastName;

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	/**
	 * @return the first and the last name; without both, the user name.
	 */
	public String getDisplayName() {
		return Person.fullName(firstName, lastName, userName, false);
	}
}
