/*
 * Visitor that accepts every node, so walking any tree with it reaches all nodes. Subclasses
 * override only the overloads they need. Returning false from a composite's overload prunes that
 * node's labels and children.
 */
package at.faw.alfresco.ezuno.model.forms;

public class FormElementVisitorAdapter implements FormDefinitionVisitor {

  @Override
  public boolean accept(Forms object) {
    return true;
  }

  @Override
  public boolean accept(Form object) {
    return true;
  }

  @Override
  public boolean accept(FormField object) {
    return true;
  }

  @Override
  public boolean accept(FormElementGroup object) {
    return true;
  }

  @Override
  public boolean accept(FormFieldValue object) {
    return true;
  }

  @Override
  public boolean accept(FormFieldValueQuery object) {
    return true;
  }

  @Override
  public boolean accept(Type object) {
    return true;
  }

  @Override
  public boolean accept(Join object) {
    return true;
  }

  @Override
  public boolean accept(Label label) {
    return true;
  }

}
