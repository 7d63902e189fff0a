/*
 * A single form field, serialized as a field element. It is bound to a Type and carries display
 * flags, a style, a row count, a single value, a list of values and an optional value query. Once
 * accepted, visiting it walks the inherited labels, then each listed value, then the query.
 */
package at.faw.alfresco.ezuno.model.forms;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.ArrayList;
import java.util.List;

@XStreamAlias("field")
public class FormField extends FormElement {
  private static final long serialVersionUID = 1L;

  /**
   * The flags and rows use wrapper types, so null means not set, distinct from false or zero;
   * unboxing one that was never set throws NullPointerException.
   */
  private Type type;
  private Boolean mandatory;
  private Boolean copyable;
  private Boolean editable;
  private Boolean updatable;
  private Boolean batchable;
  private Boolean visible;
  private String style;
  private Integer rows;
  private FormFieldValue value;
  private List<FormFieldValue> values;
  private FormFieldValueQuery query;

  public FormField(Type type) {
    super();
    setType(type);
  }

  /**
   * Wraps the id in a new Type, so getType returns a non-null Type after this constructor unless
   * setType(null) is called later.
   */
  public FormField(String typeId) {
    super();
    setType(new Type(typeId));
  }

  public Type getType() {
    return type;
  }

  public void setType(Type type) {
    this.type = type;
  }

  public FormFieldValue getValue() {
    return value;
  }

  public void setValue(FormFieldValue value) {
    this.value = value;
  }

  /**
   * Created on first access, so addValue works without setValues; a later setValues(null) just
   * yields a fresh empty list on the next call.
   */
  public List<FormFieldValue> getValues() {
    if (values == null) {
      values = new ArrayList<FormFieldValue>();
    }
    return values;
  }

  public void setValues(List<FormFieldValue> values) {
    this.values = values;
  }

  /**
   * Returns this field so additions can be chained.
   */
  public FormField addValue(FormFieldValue value) {
    getValues().add(value);
    return this;
  }

  public FormFieldValueQuery getQuery() {
    return query;
  }

  public void setQuery(FormFieldValueQuery query) {
    this.query = query;
  }

  public Boolean getMandatory() {
    return mandatory;
  }

  public void setMandatory(Boolean mandatory) {
    this.mandatory = mandatory;
  }

  public Boolean getCopyable() {
    return copyable;
  }

  public void setCopyable(Boolean copyable) {
    this.copyable = copyable;
  }

  public Boolean getEditable() {
    return editable;
  }

  public void setEditable(Boolean editable) {
    this.editable = editable;
  }

  public Boolean getUpdatable() {
    return updatable;
  }

  public void setUpdatable(Boolean updatable) {
    this.updatable = updatable;
  }

  public String getStyle() {
    return style;
  }

  public void setStyle(String style) {
    this.style = style;
  }

  public void setRows(Integer rows) {
    this.rows = rows;
  }

  public Integer getRows() {
    return rows;
  }

  public Boolean getBatchable() {
    return batchable;
  }

  public void setBatchable(Boolean batchable) {
    this.batchable = batchable;
  }

  public Boolean getVisible() {
    return visible;
  }

  public void setVisible(Boolean visible) {
    this.visible = visible;
  }

  @Override
  public void visit(FormDefinitionVisitor visitor) {
    // Children are visited only when the visitor accepts this field: the name and description
    // labels first, then the listed values, then the query if one is set.
    if (visitor.accept(this)) {
      super.visit(visitor);
      // Going through the getter creates an empty list when none was set, so the loop simply runs
      // zero times.
      List<FormFieldValue> values = getValues();
      if (values != null) {
        for (FormFieldValue value : values) {
          value.visit(visitor);
        }
      }
      FormFieldValueQuery query = getQuery();
      if (query != null) {
        query.visit(visitor);
      }
    }
  }
}
