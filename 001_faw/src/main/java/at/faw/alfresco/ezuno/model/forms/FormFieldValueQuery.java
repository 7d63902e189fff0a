/*
 * Leaf node holding a query text, two property ids and an optional cache flag and result limit.
 * XStream writes it as a query element, and visiting only calls the visitor's accept for it.
 */
package at.faw.alfresco.ezuno.model.forms;

import com.thoughtworks.xstream.annotations.XStreamAlias;

@XStreamAlias("query")
public class FormFieldValueQuery extends FormDefinition {
  private static final long serialVersionUID = 1L;

  private String valuePropertyId;
  private String labelPropertyId;
  private String query;
  private Boolean cache;
  private Integer limit;

  /**
   * Arguments come in a different order from the field declarations: the query text first, then
   * the value property id, then the label property id. Cache and limit may be null.
   */
  public FormFieldValueQuery(String query, String valuePropertyId,
      String labelPropertyId, Boolean cache, Integer limit) {
    super();
    setQuery(query);
    setValuePropertyId(valuePropertyId);
    setLabelPropertyId(labelPropertyId);
    setCache(cache);
    setLimit(limit);
  }

  public String getValuePropertyId() {
    return valuePropertyId;
  }

  public void setValuePropertyId(String valuePropertyId) {
    this.valuePropertyId = valuePropertyId;
  }

  public void setLabelPropertyId(String labelPropertyId) {
    this.labelPropertyId = labelPropertyId;
  }

  public String getLabelPropertyId() {
    return labelPropertyId;
  }

  public String getQuery() {
    return query;
  }

  public void setQuery(String query) {
    this.query = query;
  }

  public Boolean getCache() {
    return cache;
  }

  public void setCache(Boolean cache) {
    this.cache = cache;
  }

  public Integer getLimit() {
    return limit;
  }

  public void setLimit(Integer limit) {
    this.limit = limit;
  }

  @Override
  public void visit(FormDefinitionVisitor visitor) {
    // The accept result is ignored because there are no children to skip.
    visitor.accept(this);
  }

}
