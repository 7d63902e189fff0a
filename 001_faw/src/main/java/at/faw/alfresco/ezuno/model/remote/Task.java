package at.faw.alfresco.ezuno.model.remote;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * A workflow task as the task instances REST service answers it (/api/task-instances). Answered
 * values without a field of their own (e.g. "properties", "propertyLabels") are kept as additional
 * properties and read with a dotted path, e.g. "properties.bpm_status".
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Task extends JSONModel {

	private String id;
	private String name;
	private String title;
	private String description;
	private String state;
	private Boolean isPooled;
	private Boolean isEditable;
	private TaskOwner owner;
	private WorkflowInstance workflowInstance;
	private Map<String, Object> additionalProperties = new LinkedHashMap<>();

	/**
	 * @return the id, e.g. "activiti$1234".
	 */
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public Boolean getIsPooled() {
		return isPooled;
	}

	public void setIsPooled(Boolean isPooled) {
		this.isPooled = isPooled;
	}

	public Boolean getIsEditable() {
		return isEditable;
	}

	public void setIsEditable(Boolean isEditable) {
		this.isEditable = isEditable;
	}

	/**
	 * @return the owner, null for an unassigned (pooled) task.
	 */
	public TaskOwner getOwner() {
		return owner;
	}

	public void setOwner(TaskOwner owner) {
		this.owner = owner;
	}

	/**
	 * @return the workflow, never null (an empty one if the answer had none).
	 */
	public WorkflowInstance getWorkflowInstance() {
		if (workflowInstance == null) {
			workflowInstance = new WorkflowInstance();
		}
		return workflowInstance;
	}

	public void setWorkflowInstance(WorkflowInstance workflowInstance) {
		this.workflowInstance = workflowInstance;
	}

	@JsonAnyGetter
	public Map<String, Object> getAdditionalProperties() {
		return additionalProperties;
	}

	@JsonAnySetter
	public void setAdditionalProperty(String name, Object value) {
		additionalProperties.put(name, value);
	}

	/**
	 * @param path
	 *        the dotted path of the value, e.g. "properties.bpm_description".
	 * @return the value or null if there is none.
	 */
	public Object getAdditionalProperty(String path) {
		Object value = additionalProperties;
		for (String name : StringUtils.split(path, '.')) {
			if (!(value instanceof Map)) {
				return null;
			}
			value = ((Map<?, ?>) value).get(name);
		}
		return value;
	}

	/**
	 * The workflow a task belongs to.
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class WorkflowInstance extends JSONModel {
		private String id;
		private String title;
		private String description;
		private Integer priority;
		private Date startDate;
		private Date dueDate;
		private TaskInitiator initiator;

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public String getDescription() {
			return description;
		}

		public void setDescription(String description) {
			this.description = description;
		}

		/**
		 * @return the priority (1 high, 2 medium, 3 low) or null.
		 */
		public Integer getPriority() {
			return priority;
		}

		public void setPriority(Integer priority) {
			this.priority = priority;
		}

		public Date getStartDate() {
			return startDate;
		}

		public void setStartDate(Date startDate) {
			this.startDate = startDate;
		}

		public Date getDueDate() {
			return dueDate;
		}

		public void setDueDate(Date dueDate) {
			this.dueDate = dueDate;
		}

		public TaskInitiator getInitiator() {
			return initiator;
		}

		public void setInitiator(TaskInitiator initiator) {
			this.initiator = initiator;
		}
	}
}
