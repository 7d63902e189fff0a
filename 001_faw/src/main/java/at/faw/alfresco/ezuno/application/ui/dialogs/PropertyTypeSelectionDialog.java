package at.faw.alfresco.ezuno.application.ui.dialogs;

import at.faw.alfresco.ezuno.application.ui.factories.ComponentFactory;
import at.faw.alfresco.ezuno.application.ui.list.LabelProviderListCellRenderer;
import at.faw.alfresco.ezuno.application.ui.provider.PropertyTypeLabelProvider;
import at.faw.alfresco.ezuno.model.remote.ElementReference;
import at.faw.alfresco.ezuno.model.remote.type.PropertyType;
import at.faw.alfresco.ezuno.service.RemoteService;
import at.faw.application.ResourceMap;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Selection dialog over the property types of one type or prototype element, optionally merged
 * with the property types of additional types.
 */
public class PropertyTypeSelectionDialog extends AbstractSelectionDialog<PropertyType> {

  private RemoteService remoteService;

  private String typeId;

  private String[] additionalTypeIds;

  private ElementReference prototype;

  private Map<String, PropertyType> typeMap;

  private boolean filterUnnamed;

  private boolean filterMultiValued;

  private List<PropertyType> initialSelection;

  /**
   * Creates a property type selection dialog using the type
   * of the given prototype element as filter.
   *
   * @param remoteService the services to access the remote system
   * @param prototype the element to get the type from
   */
  public PropertyTypeSelectionDialog(RemoteService remoteService, ElementReference prototype) {
    this(remoteService, prototype.getType());
    // Set after delegating, so loadSourceElements queries by the element instead of by the type id
    // taken from prototype.getType().
    this.prototype = prototype;
  }

  /**
   * Creates a property type selection dialog using the given type
   * to filter the properties.
   *
   * @param remoteService the services to access the remote system
   * @param typeId the id of the type to get the properties from
   */
  public PropertyTypeSelectionDialog(RemoteService remoteService, String typeId) {
    this.remoteService = remoteService;
    this.typeId = typeId;
    filterUnnamed = true;
    filterMultiValued = false;
  }

  /**
   * Sets additional types to take the properties from.
   *
   * @param additionalTypeIds the ids of the types to take the properties from
   */
  public void setAdditionalTypeIds(String[] additionalTypeIds) {
    this.additionalTypeIds = additionalTypeIds;
  }

  protected String[] getAdditionalTypeIds() {
    return additionalTypeIds;
  }

  /**
   * Sets the property types to select by default.
   *
   * @param initialSelection the property types to select
   */
  public void setInitialSelection(List<PropertyType> initialSelection) {
    this.initialSelection = initialSelection;
  }

  public List<PropertyType> getInitialSelection() {
    return initialSelection;
  }

  /**
   * Defines whether to filter all property types whose name contains a colon from the results.
   *
   * @param filterUnnamed whether to filter all property types whose name contains a colon from the results
   */
  public void setFilterUnnamed(boolean filterUnnamed) {
    this.filterUnnamed = filterUnnamed;
  }

  /**
   * Defines whether to filter all multi valued properties from the results.
   *
   * @param filterMultiValued whether to filter all multi valued properties from the results
   */
  public void setFilterMultiValued(boolean filterMultiValued) {
    this.filterMultiValued = filterMultiValued;
  }

  public boolean isFilterMultiValued() {
    return filterMultiValued;
  }

  public boolean isFilterUnnamed() {
    return filterUnnamed;
  }

  protected ElementReference getPrototype() {
    return prototype;
  }

  @Override
  protected List<PropertyType> loadSourceElements(String search) {
    // The remote lookup runs only on the first search; later searches filter this cached map. Type
    // ids or a prototype set after that have no effect.
    if (typeMap == null) {
      ElementReference prototype = getPrototype();
      if (prototype != null) {
        typeMap = remoteService.getPropertyTypes(prototype, true);
      } else {
        typeMap = remoteService.getPropertyTypes(typeId, true);
      }
      // putAll lets an additional type replace an entry with the same key from the base type or an
      // earlier additional type.
      if (additionalTypeIds != null) {
        for (String additionalTypeId : additionalTypeIds) {
          typeMap.putAll(remoteService.getPropertyTypes(additionalTypeId, true));
        }
      }
    }

    // The "*" search disables text matching, but the unnamed and multi-valued filters still apply.
    // A null search matches nothing, because StringUtils.contains returns false for a null search
    // string.
    boolean any = getSearchAll().equals(search);
    List<PropertyType> types = new ArrayList<>();
    search = StringUtils.lowerCase(search);
    for (PropertyType type : typeMap.values()) {
      if (accept(type, any, search)) {
        types.add(type);
      }
    }

    return types;
  }

  /**
   * Keeps a type when the lowercased search occurs in its id, display name or description, or when
   * any is true, and it passes both filters. The unnamed filter looks for a colon in the display
   * name, not the id. Null fields never match.
   */
  protected boolean accept(PropertyType type, boolean any, String search) {
    String id = StringUtils.lowerCase(type.getId());
    String name = StringUtils.lowerCase(type.getDisplayName());
    String desc = StringUtils.lowerCase(type.getDescription());
    if (!any && !StringUtils.contains(id, search)
              && !StringUtils.contains(name, search)
              && !StringUtils.contains(desc, search)) {
      return false;
    }
    if (isFilterUnnamed() && StringUtils.contains(name, ":")) {
      return false;
    }
    if (isFilterMultiValued() && type.isMulti()) {
      return false;
    }

    return true;
  }

  @Override
  protected void onShow() {
    // The initial selection becomes targets first, then the full "*" search loads and shows all
    // property types.
    addInitialSelection();
    searchNow(getSearchAll());

    super.onShow();
  }

  protected void addInitialSelection() {
    if (CollectionUtils.isNotEmpty(initialSelection)) {
      for (PropertyType value : this.initialSelection) {
        addTarget(value);
      }
    }
  }

  protected String getSearchAll() {
    return "*";
  }

  @Override
  protected ListCellRenderer<?> getCellRenderer() {
    return new LabelProviderListCellRenderer<>(new PropertyTypeLabelProvider(),
                                               BorderFactory.createEmptyBorder(5, 5, 2, 5));
  }

  @Override
  protected JComponent createContent() {
    ComponentFactory factory = ComponentFactory.getInstance();

    JPanel control = factory.createPanel(new BorderLayout());

    JLabel prototypeInfo = factory.createLabel();
    ElementReference prototype = getPrototype();
    if (prototype != null) {
      ResourceMap resourceMap = getResourceMap();

      prototypeInfo.setText(resourceMap.getString("dialog.prototype.text", prototype.getDisplayName()));
    }
    control.add(prototypeInfo, BorderLayout.NORTH);
    control.add(super.createContent(), BorderLayout.CENTER);

    return control;
  }

  @Override
  public boolean isOkEnabled() {
    // OK stays enabled whenever an initial selection exists, even if the base class would disable
    // it.
    if (super.isOkEnabled()) {
      return true;
    } else {
      return CollectionUtils.isNotEmpty(initialSelection);
    }
  }

}
