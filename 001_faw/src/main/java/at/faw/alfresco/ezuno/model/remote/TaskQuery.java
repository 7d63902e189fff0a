package at.faw.alfresco.ezuno.model.remote;

import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The filter of a task instances request; unset values are not sent.
 */
public class TaskQuery {

	/**
	 * The task states that the task instances service filters on.
	 */
	public static enum State {
		IN_PROGRESS, COMPLETED
	}

	private String authority;
	private State state;
	/**
	 * 1 (high) to 3 (low); 0 means any priority.
	 */
	private int priority;
	private Date dueBefore;
	private Date dueAfter;
	/**
	 * null means pooled and assigned tasks.
	 */
	private Boolean pooledTasks;
	private Set<String> properties = new LinkedHashSet<>();
	private String exclude;
	private int skipCount;
	private int maxItems = 50;

	public String getAuthority() {
		return authority;
	}

	public void setAuthority(String authority) {
		this.authority = authority;
	}

	public State getState() {
		return state;
	}

	public void setState(State state) {
		this.state = state;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public Date getDueBefore() {
		return dueBefore;
	}

	public void setDueBefore(Date dueBefore) {
		this.dueBefore = dueBefore;
	}

	public Date getDueAfter() {
		return dueAfter;
	}

	public void setDueAfter(Date dueAfter) {
		this.dueAfter = dueAfter;
	}

	public Boolean isPooledTasks() {
		return pooledTasks;
	}

	public void setPooledTasks(Boolean pooledTasks) {
		this.pooledTasks = pooledTasks;
	}

	/**
	 * @return the names of the task properties to answer, e.g. "bpm_priority".
	 */
	public Collection<String> getProperties() {
		return properties;
	}

	public void setProperties(Set<String> properties) {
		this.properties = properties;
	}

	public String getExclude() {
		return exclude;
	}

	/**
	 * @param exclude
	 *        a pattern of task types to leave out, e.g. "wcmwf:*".
	 */
	public void setExclude(String exclude) {
		this.exclude = exclude;
	}

	public int getSkipCount() {
		return skipCount;
	}

	public void setSkipCount(int skipCount) {
		this.skipCount = skipCount;
	}

	public int getMaxItems() {
		return maxItems;
	}

	public void setMaxItems(int maxItems) {
		this.maxItems = maxItems;
	}
}
