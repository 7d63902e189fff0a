package at.faw.alfresco.ezuno.common.adapter;

/**
 * Interface to support setting a ValueAdapter for input.
 *
 */
public interface ValueAdaptable {

  /**
   * Sets the adapter that converts values between the model and this input.
   */
  public void setAdapter(ValueAdapter adapter);

}
