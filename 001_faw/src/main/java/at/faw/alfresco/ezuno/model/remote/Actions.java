/*
 * String constants naming two actions: accepting or rejecting a simple workflow.
 */
package at.faw.alfresco.ezuno.model.remote;

public class Actions {

	public static final String ACCEPT_SIMPLE_WORKFLOW = "accept-simpleworkflow";

	public static final String REJECT_SIMPLE_WORKFLOW = "reject-simpleworkflow";
}
