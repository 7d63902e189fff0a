/*
 * Base for tasks with an untyped `Object` result and published values.
 */
package at.faw.alfresco.ezuno.application.tasks;

public abstract class SimpleApplicationTask extends ApplicationTask<Object, Object>
{

}
