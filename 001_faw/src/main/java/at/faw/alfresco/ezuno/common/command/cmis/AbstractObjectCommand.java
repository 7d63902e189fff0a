package at.faw.alfresco.ezuno.common.command.cmis;

import at.faw.alfresco.ezuno.common.command.Command;

import org.apache.chemistry.opencmis.client.api.CmisObject;
import org.apache.chemistry.opencmis.client.api.OperationContext;

/**
 * Abstract implementation of a {@link Command}.
 * <p>
 * Receives a {@link CmisObject} and an operation context.
 *
 */
public abstract class AbstractObjectCommand implements Command<CmisObject> {

  private CmisObject object;
  private OperationContext context;

  /**
   * Creates the command operating on the given {@link CmisObject}.
   *
   * @param object the CMIS object
   * @param context the operation context
   */
  public AbstractObjectCommand(CmisObject object, OperationContext context) {
    this.object = object;
    this.context = context;
  }

  /**
   * @param object the object to set
   */
  protected void setObject(CmisObject object) {
    // Subclasses may replace the held object; later exec, undo and redo calls then work on the
    // replacement.
    this.object = object;
  }

  /**
   * @return the object
   */
  protected CmisObject getObject() {
    return object;
  }

  /**
   * @return the context
   */
  protected OperationContext getContext() {
    return context;
  }

  /**
   * Redo just runs exec again, so exec must be repeatable after an undo.
   */
  @Override
  public CmisObject redo() {
    return this.exec();
  }
}
