package at.faw.alfresco.ezuno.model.remote;

/**
 * The person who started the workflow of a task, answered like the task owner.
 */
public class TaskInitiator extends TaskOwner {
}
