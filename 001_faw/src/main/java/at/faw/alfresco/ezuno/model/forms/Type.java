/*
 * Form type identified by an id, written as the text of a type element; visiting only calls
 * accept.
 */
package at.faw.alfresco.ezuno.model.forms;

import at.faw.alfresco.ezuno.common.support.StringUtil;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamConverter;
import com.thoughtworks.xstream.converters.extended.ToAttributedValueConverter;

import org.apache.commons.lang3.StringUtils;

@XStreamAlias("type")
@XStreamConverter(value = ToAttributedValueConverter.class, strings = { "id" })
public class Type extends FormDefinition {
  private static final long serialVersionUID = 1L;

  private String id;

  public Type(String id) {
    super();
    this.id = id;
  }

  public String getId() {
    return id;
  }

  public Type setId(String id) {
    this.id = id;
    return this;
  }

  @Override
  public void visit(FormDefinitionVisitor visitor) {
    visitor.accept(this);
  }

  // Null never matches. Otherwise ids that are equal ignoring case match, and failing that the
  // decision goes to StringUtil.match, with this id as the first argument and the other id as the
  // second.
  public boolean match(Type type) {
    if (type == null) {
      return false;
    }
    if (StringUtils.equalsIgnoreCase(this.id, type.getId())) {
      return true;
    }
    if (StringUtil.match(this.id, type.getId())) {
      return true;
    }
    return false;
  }

}
