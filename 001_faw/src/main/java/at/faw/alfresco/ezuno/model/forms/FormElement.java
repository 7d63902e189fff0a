/*
 * Base for form elements that carry optional name and description labels. Its visit passes the
 * visitor to each label that is set, name first. Subclasses call it only after their own accept
 * succeeded, so labels are visited before any children.
 */
package at.faw.alfresco.ezuno.model.forms;

import java.io.Serializable;

public abstract class FormElement extends FormDefinition implements Serializable {
  private static final long serialVersionUID = 1L;

  private Label name;
  private Label description;

  public FormElement() {
    super();
  }

  public Label getName() {
    return name;
  }

  public void setName(String name) {
    setName(new Label(name));
  }

  public void setName(Label name) {
    this.name = name;
  }

  public Label getDescription() {
    return description;
  }

  public void setDescription(Label description) {
    this.description = description;
  }

  @Override
  public void visit(FormDefinitionVisitor visitor) {
    if (name != null) {
      name.visit(visitor);
    }
    if (description != null) {
      description.visit(visitor);
    }
  }
}
