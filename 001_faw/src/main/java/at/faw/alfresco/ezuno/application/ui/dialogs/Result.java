/*
 * Outcome of a closed dialog: the chosen option, cancel state and value.
 */
package at.faw.alfresco.ezuno.application.ui.dialogs;

public interface Result<V> {

  boolean isCancelled();

  boolean isFinished();

  V getValue();

  String getOption();

}
