package at.faw.alfresco.ezuno.model.remote;

import at.faw.alfresco.ezuno.common.support.ToStringStyle;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * A person as the people REST service answers it (/api/people/{userName}?groups=true).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Person extends JSONModel {

	private String userName;
	private String firstName;
	private String lastName;
	private String email;
	private String jobtitle;
	private String organization;
	private String avatar;
	private String userStatus;
	private PersonCapabilities capabilities;
	private List<PersonGroup> groups = new ArrayList<>();
	/**
	 * Not part of the answer; null while the availability is unknown.
	 */
	private Boolean available;

	public Person() {
	}

	/**
	 * A person with the names and the email of the user, e.g. when no person details can be read.
	 */
	public Person(User user) {
		this.userName = user.getUserName();
		this.firstName = user.getFirstName();
		this.lastName = user.getLastName();
		this.email = user.getEmail();
	}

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

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getJobtitle() {
		return jobtitle;
	}

	public void setJobtitle(String jobtitle) {
		this.jobtitle = jobtitle;
	}

	public String getOrganization() {
		return organization;
	}

	public void setOrganization(String organization) {
		this.organization = organization;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getUserStatus() {
		return userStatus;
	}

	public void setUserStatus(String userStatus) {
		this.userStatus = userStatus;
	}

	public PersonCapabilities getCapabilities() {
		return capabilities;
	}

	public void setCapabilities(PersonCapabilities capabilities) {
		this.capabilities = capabilities;
	}

	/**
	 * @return the groups, empty if the answer had none (they are only sent with groups=true).
	 */
	public List<PersonGroup> getGroups() {
		return groups;
	}

	public void setGroups(List<PersonGroup> groups) {
		this.groups = groups == null ? new ArrayList<>() : groups;
	}

	/**
	 * The group name is compared without regard to case, e.g. "GROUP_sales" matches "group_Sales".
	 */
	public boolean hasGroup(String groupName) {
		for (PersonGroup group : groups) {
			if (StringUtils.equalsIgnoreCase(group.getItemName(), groupName)) {
				return true;
			}
		}
		return false;
	}

	@JsonIgnore
	public Boolean isAvailable() {
		return available;
	}

	@JsonIgnore
	public void setAvailable(Boolean available) {
		this.available = available;
	}

	/**
	 * @return the first and the last name; without both, the user name.
	 */
	@JsonIgnore
	public String getFullName() {
		return getFullName(false);
	}

	/**
	 * @param withUserName
	 *        if the user name should follow the names in brackets, e.g. "Jane Doe (jdoe)".
	 * @return the first and the last name; without both, the user name alone.
	 */
	public String getFullName(boolean withUserName) {
		return fullName(firstName, lastName, userName, withUserName);
	}

	static String fullName(String firstName, String lastName, String userName, boolean withUserName) {
		String name = StringUtils.trimToNull(StringUtils.join(new String[] { StringUtils.trimToEmpty(firstName), StringUtils.trimToEmpty(lastName) }, ' '));
		if (name == null) {
			return userName;
		}
		if (withUserName && StringUtils.isNotBlank(userName)) {
			return name + " (" + userName + ")";
		}
		return name;
	}

	@Override
	public String toString() {
		return ToStringBuilder.reflectionToString(this, ToStringStyle.VALUE_STYLE);
	}
}
