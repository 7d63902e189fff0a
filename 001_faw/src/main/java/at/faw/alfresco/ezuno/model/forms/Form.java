package at.faw.alfresco.ezuno.model.forms;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import java.util.ArrayList;
import java.util.List;

/**
 * The form of one element type in one scope (e.g. "search" or "properties"): its fields and groups,
 * and the aspect types to join when searching with it.
 */
@XStreamAlias("form")
public class Form extends FormElementGroup {
  private static final long serialVersionUID = 1L;

  @XStreamAsAttribute
  private String scope;
  private Type type;
  private List<Join> joins;

  public Form(String scope, Type type) {
    super();
    this.scope = scope;
    this.type = type;
  }

  public String getScope() {
    return scope;
  }

  public Form setScope(String scope) {
    this.scope = scope;
    return this;
  }

  public Type getType() {
    return type;
  }

  public Form setType(Type type) {
    this.type = type;
    return this;
  }

  /**
   * Never returns null.
   */
  public List<Join> getJoins() {
    if (joins == null) {
      joins = new ArrayList<Join>();
    }
    return joins;
  }

  public void setJoins(List<Join> joins) {
    this.joins = joins;
  }

  /**
   * The visitor sees the form, then its name and description, type, joins and elements; children
   * only when it accepts the form.
   */
  @Override
  public void visit(FormDefinitionVisitor visitor) {
    if (visitor.accept(this)) {
      if (getName() != null) {
        getName().visit(visitor);
      }
      if (getDescription() != null) {
        getDescription().visit(visitor);
      }
      if (type != null) {
        type.visit(visitor);
      }
      for (Join join : getJoins()) {
        join.visit(visitor);
      }
      for (FormElement element : getElements()) {
        element.visit(visitor);
      }
    }
  }
}
