/*
 * Leaf node naming a join by id, with an optional outer flag. The converter makes id the element's
 * text and the other fields attributes, so a join with id x and outer true has x as its text and
 * outer as an attribute. Setters return this for chaining.
 */
package at.faw.alfresco.ezuno.model.forms;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamConverter;
import com.thoughtworks.xstream.converters.extended.ToAttributedValueConverter;

@XStreamAlias("join")
@XStreamConverter(value = ToAttributedValueConverter.class, strings = { "id" })
public class Join extends FormDefinition {
  private static final long serialVersionUID = 1L;

  private Boolean outer;
  private String id;

  public Join(String id) {
    super();
    this.id = id;
  }

  public String getId() {
    return id;
  }

  public Join setId(String id) {
    this.id = id;
    return this;
  }

  public Boolean getOuter() {
    return outer;
  }

  public Join setOuter(Boolean outer) {
    this.outer = outer;
    return this;
  }

  @Override
  public void visit(FormDefinitionVisitor visitor) {
    visitor.accept(this);
  }

}
