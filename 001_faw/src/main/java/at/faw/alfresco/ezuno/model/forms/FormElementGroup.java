/*
 * Nested container of form elements, written by XStream as a group element whose children sit
 * under fields. Children may be fields or further groups, so visiting recurses to any depth.
 */
package at.faw.alfresco.ezuno.model.forms;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.ArrayList;
import java.util.List;

@XStreamAlias("group")
public class FormElementGroup extends FormElement {
  private static final long serialVersionUID = 1L;

  @XStreamAlias("fields")
  private List<FormElement> elements;

  public FormElementGroup() {
    super();
  }

  /**
   * Creates the list on first access, so callers can add to it directly, even after
   * setElements(null).
   */
  public List<FormElement> getElements() {
    if (elements == null) {
      elements = new ArrayList<FormElement>();
    }
    return elements;
  }

  public void setElements(List<FormElement> elements) {
    this.elements = elements;
  }

  public FormElementGroup addElement(FormElement element) {
    getElements().add(element);
    return this;
  }

  @Override
  public void visit(FormDefinitionVisitor visitor) {
    // When the visitor returns false, the labels and children are skipped.
    if (visitor.accept(this)) {
      super.visit(visitor);
      for (FormElement element : getElements()) {
        element.visit(visitor);
      }
    }
  }

}
