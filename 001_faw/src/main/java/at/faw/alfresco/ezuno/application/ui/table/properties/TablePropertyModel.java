package at.faw.alfresco.ezuno.application.ui.table.properties;

/**
 * Defines a <code>TableModel</code> (with associated <code>ColumnModel</code>)
 * which uses a list of {@link TableProperty table properties} to define its
 * columns.
 */
public interface TablePropertyModel extends Iterable<TableProperty> {

	/**
	 * Returns the property for the given table column index
	 */
	TableProperty getProperty(int columnIndex);

	/**
	 * Returns the property with the given {@link TableProperty#getPropertyName()
	 * property name}
	 */
	TableProperty getProperty(String name);

	/**
	 * Indicates if this model has a property with the given
	 * {@link TableProperty#getPropertyName() property name}
	 */
	boolean hasProperty(String propertyName);

	/**
	 * Adds a new property
	 */
	void addProperty(TableProperty property);

	/**
	 * Removes the property with the given {@link TableProperty#getPropertyName()
	 * property name}
	 */
	void removeProperty(String propertyName);
}
