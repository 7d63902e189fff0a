package at.faw.alfresco.ezuno.common.command;

import org.springframework.util.Assert;

/**
 * <p>
 * GOF Command Pattern (Change-Invoker) receiving {@link Command} objects and executing their strategy.
 * </p>
 * <p>
 * Manages executed commands using an undo and a redo stack.
 * </p>
 * <ul>
 * <li>undo processing</li>
 * <li>redo processing</li>
 * </ul>
 *
 * @param <R> the result type of command
 */
@SuppressWarnings("WeakerAccess")
public class CommandExecutor<R> {

  /**
   * Entity class containing all stacks (past and future data)
   */
  private CommandStack<R> stack = new CommandStack<>();

  /**
   * Executes the command using {@link Command#exec()}.
   *
   * @param command the command to execute
   * @return the result of {@link Command#exec()}
   */
  public R exec(Command<R> command) {
    // The command runs before it is pushed, so a command whose exec throws is never recorded and
    // the redo history stays intact.
    synchronized (stack) {
      R result = command.exec();
      stack.getUndos().push(command);
      // A new command starts a new branch of history, so earlier undone commands can no longer be
      // redone.
      stack.getRedos().clear(); // clear redos
      return result;
    }
  }

  /**
   * Whether undo is possible.
   *
   * @return true if there is at least one undoable command
   */
  public boolean canUndo() {
    return !stack.getUndos().isEmpty();
  }

  /**
   * Undoes the newest not undone command.
   *
   * @return the result of the {@link Command#undo()}
   */
  public synchronized R undo() {
    synchronized (stack) {
      Assert.isTrue(!stack.getUndos().isEmpty(), "No undoable commands");
      // Peek first and pop only after undo returns, so a command whose undo throws stays on the
      // undo stack.
      Command<R> command = stack.getUndos().peek();
      R result = command.undo();
      stack.getRedos().push(stack.getUndos().pop());
      return result;
    }
  }

  /**
   * Whether redo is possible.
   *
   * @return true if there is at least one redoable command
   */
  public boolean canRedo() {
    return !stack.getRedos().isEmpty();
  }

  /**
   * Redoes the most recently undone command.
   *
   * @return the result of the redo method
   */
  public synchronized R redo() {
    synchronized (stack) {
      Assert.isTrue(!stack.getRedos().isEmpty(), "No redoable commands");
      // Same order as in undo: a failing redo leaves the command on the redo stack.
      Command<R> command = stack.getRedos().peek();
      R result = command.redo();
      stack.getUndos().push(stack.getRedos().pop());
      return result;
    }
  }

  /**
   * Undoes all undoable commands.
   */
  public void undoAll() {
    while (canUndo()) undo();
  }

  /**
   * Redoes all redoable commands.
   */
  public void redoAll() {
    while (canRedo()) redo();
  }
}
