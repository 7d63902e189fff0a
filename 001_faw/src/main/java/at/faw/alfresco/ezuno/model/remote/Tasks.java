/*
 * Wraps the tasks of a task instances answer, which Jackson fills from the "data" key; other keys
 * such as "paging" are dropped.
 */
package at.faw.alfresco.ezuno.model.remote;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * The answer of the task instances REST service: {@code {"data":[task, ...],"paging":{...}}}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Tasks extends JSONModel {

	@JsonProperty("data")
	private List<Task> tasks = new ArrayList<>();

	public List<Task> getTasks() {
		return tasks;
	}

	/**
	 * Stores an empty list in place of null, so code that reads the list back gets no null from
	 * this setter.
	 */
	public void setTasks(List<Task> tasks) {
		this.tasks = tasks == null ? new ArrayList<>() : tasks;
	}
}
