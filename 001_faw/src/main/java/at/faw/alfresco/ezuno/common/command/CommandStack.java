package at.faw.alfresco.ezuno.common.command;

import java.util.Stack;

/**
 * Holds nested collection of undo and redo commands.
 *
 */
public class CommandStack<R> {

  private Stack<Command<R>> undos = new Stack<>();

  private Stack<Command<R>> redos = new Stack<>();

  /**
   * @return the undos
   */
  public Stack<Command<R>> getUndos() {
    // Returns the live stack, so pushes and pops by callers change this holder directly.
    return undos;
  }

  /**
   * @return the redos
   */
  public Stack<Command<R>> getRedos() {
    return redos;
  }

}
