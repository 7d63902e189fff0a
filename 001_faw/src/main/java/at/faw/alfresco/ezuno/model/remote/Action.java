/*
 * Bean holding the node an action is run on, the name of the action definition and an optional map
 * of string parameters.
 */
package at.faw.alfresco.ezuno.model.remote;

import java.util.Map;

public class Action extends JSONModel{

	/**
	 * Leaves parameterValues null; use the three-argument constructor or setParameterValues to
	 * supply parameters.
	 */
	public Action(String actionedUponNode, String actionDefinitionName) {
		this.actionedUponNode=actionedUponNode;
		this.actionDefinitionName=actionDefinitionName;
	}

	public Action(String actionedUponNode, String actionDefinitionName, Map<String, String> parameterValues) {
		this(actionedUponNode, actionDefinitionName);
		// The map is kept as the same object the caller passed in, so later changes to it show
		// through getParameterValues.
		this.parameterValues=parameterValues;

	}
	private String actionedUponNode;
	public String getActionedUponNode() {
		return actionedUponNode;
	}
	public void setActionedUponNode(String actionedUponNode) {
		this.actionedUponNode = actionedUponNode;
	}
	public String getActionDefinitionName() {
		return actionDefinitionName;
	}
	public void setActionDefinitionName(String actionDefinitionName) {
		this.actionDefinitionName = actionDefinitionName;
	}
	private String actionDefinitionName;

	public void setParameterValues(Map<String, String> parameterValues) {
		this.parameterValues = parameterValues;
	}
	public Map<String, String> getParameterValues() {
		return parameterValues;
	}
	private Map<String,String> parameterValues;
}
