package at.faw.alfresco.ezuno.common.command;

/**
 * Pattern for command objects and invoker implementation.
 *
 * <p>A reversible command object that will be processed on {@link #exec()}.
 * The effect of the command can be undone by method {@link #undo()}.</p>
 * <p>Use this pattern to implement undo/redo capabilities to an application.
 * The task can be implemented using a {@link CommandStack} to store the invokers {@link Command}s.</p>
 *
 */
public interface Command<R> {


	/**
	 * Executes the command to change the object.
   *
   * @return the updated object
   */
	R exec();

	/**
	 * Undo the command to change the object.
   *
   * @return the updated object
	 */
	R undo();

  /**
   * Redoes the command
   * @return the updated object
   */
  R redo();

}
