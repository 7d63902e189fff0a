/*
 * Models a repository user with a user name, first and last name, email, a home folder string and
 * an availability flag. toString renders it reflectively in value style.
 */
package at.faw.alfresco.ezuno.model.remote;

import at.faw.alfresco.ezuno.common.support.ToStringStyle;

import org.apache.commons.lang3.builder.ToStringBuilder;

public class User extends JSONModel {

	private String userName;
	private String firstName;
	private String lastName;
	private String email;
	private String homeFolder;
	private boolean available;
	
	/**
	 * Without a name, the user defaults to "guest".
	 */
	public User() {
		this("guest");
	}

	public User(String userName) {
		this.userName = userName;
	}

	public String getUserName() {
		return userName;
	}

	/**
	 * Protected, so only the package and subclasses can change the name after construction.
	 */
	protected void setUserName(String username) {
		this.userName = username;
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

	public void setEmail(String email) {
		this.email = email;
	}
	
	public String getEmail() {
		return email;
	}

	public void setHomeFolder(String homeFolder) {
		this.homeFolder = homeFolder;
	}
	
	public String getHomeFolder() {
		return homeFolder;
	}
	
	public void setAvailable(boolean available) {
		this.available = available;
	}
	
	public boolean isAvailable() {
		return available;
	}
	
	
	/**
	 * Builds a NodeRef only when NodeRef.isNodeRef accepts the home folder string; otherwise the
	 * result is null.
	 */
	public NodeRef getHomeFolderNodeRef() {
		return NodeRef.isNodeRef(homeFolder) ? new NodeRef(homeFolder) : null;
	}
	
	/**
	 * Takes the name from the JVM's user.name system property, which is the account running the
	 * program, not a repository login.
	 */
	public static User getSystemUser() {
		return new User(System.getProperty("user.name"));
	}

	@Override
	public String toString() {
		return ToStringBuilder.reflectionToString(this, ToStringStyle.VALUE_STYLE);
	}
}
