/*
 * Static helpers that turn remote PropertyType definitions into TableProperty columns and store
 * each type in the column's property map under "propertyType". getPropertyType reads that entry
 * back, and getPropertyTypes collects it for all columns, skipping columns that have none.
 * saveColumns writes the table's columns as "elementTypeId.propertyTypeId" keys joined by commas
 * into a Setting. loadColumns parses those keys and adds any columns that are missing.
 * selectColumns opens a dialog and adds or removes columns so the model matches the user's choice.
 */
package at.faw.alfresco.ezuno.application.ui.table.properties;

import at.faw.alfresco.ezuno.application.BaseApplication;
import at.faw.alfresco.ezuno.application.config.Setting;
import at.faw.alfresco.ezuno.application.ui.dialogs.ListResult;
import at.faw.alfresco.ezuno.application.ui.dialogs.PropertyTypeSelectionDialog;
import at.faw.alfresco.ezuno.application.ui.table.CategoriesCellRenderer;
import at.faw.alfresco.ezuno.common.comparator.NaturalStringComparator;
import at.faw.alfresco.ezuno.model.remote.ElementReference;
import at.faw.alfresco.ezuno.model.remote.type.ElementType;
import at.faw.alfresco.ezuno.model.remote.type.PropertyType;
import at.faw.alfresco.ezuno.model.remote.type.PropertyValueType;
import at.faw.alfresco.ezuno.service.RemoteService;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.table.TableColumn;

import org.apache.commons.lang3.StringUtils;
import org.jdesktop.swingx.JXTable;
import org.springframework.util.comparator.ComparableComparator;

/**
 * Helper methods shared by {@link PropertyTableModel} and
 * {@link PropertyTreeTableModel}.
 */
public class TablePropertySupport {

	private static final String PROPERTY_TYPE_KEY = "propertyType";

	private TablePropertySupport() {
		// NO-OP
	}

	/**
	 * Builds a {@link TableProperty} for the given
	 * {@link PropertyType property type}
	 */
	public static TableProperty buildForType(RemoteService remoteService, PropertyType type, boolean visible,
			boolean editable) {
		// The type id becomes the property name, which getProperty(String), hasProperty and
		// removeProperty later match against.
		TableProperty property = new TableProperty(type.getId());
		property.setName(type.getDisplayName());
		property.setDescription(type.getDescription());
		// Only single-valued types get a value class and comparator; String is tested before
		// Comparable so strings get the natural comparator instead of plain compareTo.
		if (type.isSingle()) {
			Class<?> clazz = PropertyValueType.getValueClass(type.getValueType());
			property.setPropertyClass(clazz);
			if (String.class.isAssignableFrom(clazz)) {
				property.setComparator(NaturalStringComparator.getNaturalComparator());
			} else if (Comparable.class.isAssignableFrom(clazz)) {
				property.setComparator(ComparableComparator.INSTANCE);
			}
		}
		// A column is editable only if the caller allows it and the remote type is updatable.
		property.setEditable(editable && type.isUpdatable());
		property.setVisible(visible);
		// This entry lets getPropertyType find the remote type later; columns without it are left
		// out of getPropertyTypes and saveColumns.
		property.getProperties().put(PROPERTY_TYPE_KEY, type);

		// Both ids get the same categories renderer and differ only in the icon resource they
		// load.
		if ("cm:taggable".equals(type.getId())) {
			Icon icon = BaseApplication.getInstance().getResourceMap().getIcon("indicator.tag.icon");
			property.setCellRenderer(new CategoriesCellRenderer(remoteService, icon));
		}
		if ("cm:categories".equals(type.getId())) {
			Icon icon = BaseApplication.getInstance().getResourceMap().getIcon("indicator.category.icon");
			property.setCellRenderer(new CategoriesCellRenderer(remoteService, icon));
		}

		return property;
	}

	/**
	 * Returns a list with all {@link PropertyType property types} available within
	 * the given model
	 */
	public static List<PropertyType> getPropertyTypes(TablePropertyModel model) {
		List<PropertyType> types = new ArrayList<>();
		for (TableProperty property : model) {
			PropertyType type = getPropertyType(property);
			if (type != null) {
				types.add(type);
			}
		}
		return types;
	}

	/**
	 * Returns the {@link PropertyType} set for the given {@link TableProperty}
	 */
	public static PropertyType getPropertyType(TableProperty property) {
		// Null-safe; the cast expects whatever was stored under the key to be a PropertyType.
		return (property == null) ? null : (PropertyType) property.getProperties().get(PROPERTY_TYPE_KEY);
	}

	public static void saveColumns(JXTable table, TablePropertyModel model, Setting setting) {
		// With false, JXTable returns only visible columns, so hidden columns are not saved.
		List<TableColumn> columns = table.getColumns(false);
		List<String> keys = new ArrayList<>();
		for (TableColumn column : columns) {
			// The column identifier is taken as a property name; a column without a property, a
			// PropertyType or an element type is skipped.
			TableProperty property = model.getProperty(String.valueOf(column.getIdentifier()));
			if (property != null) {
				PropertyType propertyType = getPropertyType(property);
				if (propertyType != null) {
					ElementType elementType = propertyType.getElementType();
					if (elementType != null) {
						// Example: element type "doc" and property type "title" give the key
						// "doc.title".
						StringBuilder key = new StringBuilder();
						key.append(elementType.getId());
						key.append(".");
						key.append(propertyType.getId());
						keys.add(key.toString());
					}
				}
			}
		}
		// With no keys the join is empty and trimToNull turns it into null, which clears the
		// setting.
		setting.setValue(StringUtils.trimToNull(StringUtils.join(keys, ",")));
	}

	public static boolean loadColumns(RemoteService remoteService, TablePropertyModel model, Setting setting) {
		String value = setting.getValue();
		if (StringUtils.isBlank(value)) {
			return false;
		}
		// Both comma and semicolon are accepted as separators, and StringUtils.split drops empty
		// tokens.
		String[] keys = StringUtils.split(value, ",;");
		boolean changed = false;
		for (String key : keys) {
			if (StringUtils.contains(key, ".")) {
				// Only the first two parts are used, so "a.b.c" gives element type "a" and
				// property type "b".
				String[] parts = StringUtils.split(key, ".");
				String elementTypeId = parts[0];
				String propertyTypeId = parts[1];
				PropertyType propertyType = remoteService.getPropertyTypes(elementTypeId, true).get(propertyTypeId);
				if (propertyType != null) {
					// Restored columns are always visible and read-only.
					TableProperty property = buildForType(remoteService, propertyType, true, false);
					// Columns already present are skipped, so changed becomes true only when
					// something is actually added.
					if (model.getProperty(property.getPropertyName()) == null) {
						model.addProperty(property);
						changed = true;
					}
				}
			}
		}
		return changed;
	}

	public static boolean selectColumns(Component parentComponent, RemoteService remoteService, TablePropertyModel model,
			ElementReference prototype) {
		// If any argument is missing, the method returns false without showing the dialog.
		if (prototype == null || remoteService == null || model == null) {
			return false;
		}

		// Select relevant properties
		List<PropertyType> types = getPropertyTypes(model);
		PropertyTypeSelectionDialog dialog = new PropertyTypeSelectionDialog(remoteService, prototype);
		dialog.setAdditionalTypeIds(new String[] { "P:cm:taggable", "P:cm:generalclassifiable" });
		dialog.setInitialSelection(types);
		ListResult<PropertyType> results = dialog.show(parentComponent);
		// A dialog that is not finished, such as a cancelled one, leaves the model untouched.
		if (!results.isFinished()) {
			return false;
		}

		boolean changed = false;

		List<PropertyType> typesToAdd = new ArrayList<>();
		// Example: current [A, B] and selection [B, C] give typesToAdd [C], while typesToRemove
		// starts as [A, B] and ends as [A].
		List<PropertyType> typesToRemove = new ArrayList<>(types);
		for (PropertyType type : results.getValue()) {
			if (!types.contains(type)) {
				typesToAdd.add(type);
			}
			typesToRemove.remove(type);
		}

		// Remove old ones
		for (PropertyType type : typesToRemove) {
			// The property is built only to get its name, which is the type id, for the lookup.
			TableProperty property = buildForType(remoteService, type, true, false);
			if (model.hasProperty(property.getPropertyName())) {
				model.removeProperty(property.getPropertyName());
				changed = true;
			}
		}

		// Add new ones
		for (PropertyType type : typesToAdd) {
			TableProperty property = buildForType(remoteService, type, true, false);
			if (!model.hasProperty(property.getPropertyName())) {
				model.addProperty(property);
				changed = true;
			}
		}

		// True if at least one column was added or removed.
		return changed;
	}

	public static void setPropertyType(TableProperty property, PropertyType propertyType) {
		// Overwrites any type stored before; getPropertyType and saveColumns read this entry.
		property.getProperties().put(PROPERTY_TYPE_KEY, propertyType);
	}
}
