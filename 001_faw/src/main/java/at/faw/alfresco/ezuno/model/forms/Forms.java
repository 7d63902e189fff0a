/*
 * Root of a form definition, written as a forms element with each Form as a direct child, since
 * the collection is implicit. Lookups go by scope and type: getForm returns the first match, and
 * getView gathers all matches into a new container sharing the same Form objects.
 */
package at.faw.alfresco.ezuno.model.forms;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

@XStreamAlias("forms")
public class Forms extends FormDefinition implements Serializable {
  private static final long serialVersionUID = 1L;

  @XStreamImplicit
  private List<Form> forms;

  public Forms() {
    super();
  }

  public void setForms(List<Form> forms) {
    this.forms = forms;
  }

  public List<Form> getForms() {
    if (forms == null) {
      forms = new ArrayList<Form>();
    }
    return forms;
  }

  public void addForm(Form form) {
    getForms().add(form);
  }

  public Form getForm(String scope, Type type) {
    for (Form form : getForms()) {
      if (matches(form, scope, type)) {
        return form;
      }
    }
    return null;
  }

  /**
   * Scope is compared ignoring case, two null scopes being equal; the stored form's type calls
   * match with the requested type as argument.
   */
  protected boolean matches(Form form, String scope, Type type) {
    if (StringUtils.equalsIgnoreCase(form.getScope(), scope) && form.getType().match(type)) {
      return true;
    }
    return false;
  }

  @Override
  public void visit(FormDefinitionVisitor visitor) {
    if (visitor.accept(this)) {
      for (Form form : getForms()) {
        form.visit(visitor);
      }
    }
  }

  /**
   * A form is added once per requested type it matches, so types doc and DOC that both match one
   * form add it twice.
   */
  public Forms getView(String scope, Type... types) {
    Forms forms = new Forms();
    for (Form form : getForms()) {
      for (Type type : types) {
        if (matches(form, scope, type)) {
          forms.addForm(form);
        }
      }
    }
    return forms;
  }

  public boolean isEmpty() {
    return forms == null || forms.isEmpty();
  }

  public void addForms(Forms forms) {
    if (forms != null) {
      Iterator<Form> iter = forms.getForms().iterator();
      while (iter.hasNext()) {
        Form form = iter.next();
        addForm(form);
      }
    }
  }
}
