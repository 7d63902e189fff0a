package at.faw.alfresco.ezuno.common.adapter;

/**
 * Converts values between the model and a control.
 *
 */
public interface ValueAdapter {
  
  /**
   * Convert a model object (business object) to a control object.
   * 
   * @param object the model object to convert
   * @return the control object
   */
  public Object modelToControl(Object object);

  /**
   * Convert a control object (UI decided object) back to a model object.  
   * 
   * @param object the given object from control component
   * @return the model object
   */
  public Object controlToModel(Object object);

}
