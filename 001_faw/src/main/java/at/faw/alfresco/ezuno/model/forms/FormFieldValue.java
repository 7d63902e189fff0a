/*
 * Holds one text value of a form field, written by XStream as the body of a value element. As a
 * leaf of the form model, it only offers itself to a visitor.
 */
package at.faw.alfresco.ezuno.model.forms;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamConverter;
import com.thoughtworks.xstream.converters.extended.ToAttributedValueConverter;

/**
 * A preset or selectable value of a form field, e.g. {@code <value>open</value>}.
 */
@XStreamAlias("value")
@XStreamConverter(value = ToAttributedValueConverter.class, strings = { "data" })
public class FormFieldValue extends FormDefinition {
  private static final long serialVersionUID = 1L;

  private String data;

  public FormFieldValue(String data) {
    super();
    this.data = data;
  }

  public String getData() {
    return data;
  }

  public FormFieldValue setData(String data) {
    this.data = data;
    return this;
  }

  @Override
  public void visit(FormDefinitionVisitor visitor) {
    // The result of accept is ignored because there are no children to skip.
    visitor.accept(this);
  }
}
