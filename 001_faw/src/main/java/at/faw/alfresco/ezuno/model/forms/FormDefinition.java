package at.faw.alfresco.ezuno.model.forms;

import java.io.Serializable;

/**
 * Base of every part of the form model; each part hands itself and its children to a visitor.
 */
public abstract class FormDefinition implements VisitableFormDefinition, Serializable {
  private static final long serialVersionUID = 1L;

  public FormDefinition() {
    super();
  }

  @Override
  public abstract void visit(FormDefinitionVisitor visitor);
}
