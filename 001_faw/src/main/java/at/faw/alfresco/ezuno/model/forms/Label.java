package at.faw.alfresco.ezuno.model.forms;

import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamConverter;
import com.thoughtworks.xstream.converters.extended.ToAttributedValueConverter;

/**
 * A name or description of a form element: a literal text, or the id of a resource text, e.g.
 * {@code <name id="form.invoice.name"/>} or {@code <name>Invoice</name>}.
 */
@XStreamConverter(value = ToAttributedValueConverter.class, strings = { "text" })
public class Label extends FormDefinition {
  private static final long serialVersionUID = 1L;

  @XStreamAsAttribute
  private String id;
  private String text;

  public Label(String text) {
    super();
    this.text = text;
  }

  public String getId() {
    return id;
  }

  public Label setId(String id) {
    this.id = id;
    return this;
  }

  public String getText() {
    return text;
  }

  public Label setText(String text) {
    this.text = text;
    return this;
  }

  @Override
  public void visit(FormDefinitionVisitor visitor) {
    visitor.accept(this);
  }
}
