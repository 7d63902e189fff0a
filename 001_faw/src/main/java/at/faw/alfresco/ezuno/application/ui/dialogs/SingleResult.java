/*
 * Dialog result that pairs the selected option with a value; any option other than cancel,
 * including null, counts as finished.
 */
package at.faw.alfresco.ezuno.application.ui.dialogs;

import java.util.Objects;

public class SingleResult<V> implements Result<V> {

  private String option;

  private V value;

  public SingleResult(String option, V value) {
    this.option = option;
    this.value = value;
  }

  @Override
  public boolean isCancelled() {
    return Objects.equals(option, "cancel");
  }

  @Override
  public boolean isFinished() {
    return !isCancelled();
  }

  @Override
  public V getValue() {
    return value;
  }

  @Override
  public String getOption() {
    return option;
  }

}
