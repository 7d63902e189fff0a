/*
 * Flat table model whose columns come from a list of TableProperty objects and whose rows come
 * from the subclass's getRows. Cells are read and written through a Spring BeanWrapper, using the
 * column's property name. A name the wrapper cannot read or write goes to the getPropertyValue and
 * setPropertyValue hooks, which by default return null and do nothing. setProperties fires a
 * structure change, but addProperty and removeProperty change the list without firing any event.
 */
package at.faw.alfresco.ezuno.application.ui.table.properties;

import java.util.Iterator;
import java.util.List;

import javax.swing.table.AbstractTableModel;

import org.springframework.beans.BeanWrapper;
import org.springframework.beans.PropertyAccessorFactory;

public abstract class PropertyTableModel<T> extends AbstractTableModel implements TablePropertyModel {

	private static final long serialVersionUID = 1L;

	/**
	 * The list given to the constructor or setProperties is stored as is, so addProperty and
	 * removeProperty change the caller's list.
	 */
	private List<TableProperty> properties;

	protected PropertyTableModel(List<TableProperty> properties) {
		this.properties = properties;
	}

	public void setProperties(List<TableProperty> properties) {
		this.properties = properties;
		fireTableStructureChanged();
	}

	@Override
	public TableProperty getProperty(int columnIndex) {
		return this.properties.get(columnIndex);
	}

	@Override
	public TableProperty getProperty(String name) {
		// Linear search in column order: with duplicate names the earliest column wins, and an
		// unknown name gives null.
		for (TableProperty property : this.properties) {
			if (property.getPropertyName().equals(name)) {
				return property;
			}
		}
		return null;
	}

	protected abstract List<T> getRows();

	@Override
	public int getRowCount() {
		return getRows().size();
	}

	@Override
	public int getColumnCount() {
		return this.properties.size();
	}

	@Override
	public String getColumnName(int column) {
		return getProperty(column).getName();
	}

	@Override
	public Class<?> getColumnClass(int columnIndex) {
		return getProperty(columnIndex).getPropertyClass();
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		return doGetValueAt(getRows().get(rowIndex), columnIndex);
	}

	protected Object doGetValueAt(T object, int column) {
		// A null row object yields null for every column.
		return (object != null) ? doGetValue(object, getProperty(column)) : null;
	}

	protected Object doGetValue(T object, TableProperty property) {
		BeanWrapper wrapper = PropertyAccessorFactory.forBeanPropertyAccess(object);
		String propertyName = property.getPropertyName();
		// A name such as "title" backed by a getter is read by the wrapper; any other name goes to
		// the getPropertyValue hook.
		if (!wrapper.isReadableProperty(propertyName)) {
			return getPropertyValue(object, propertyName);
		} else {
			return wrapper.getPropertyValue(propertyName);
		}
	}

	/**
	 * Returns the value of custom properties
	 */
	protected Object getPropertyValue(T object, String propertyName) {
		return null;
	}

	@Override
	public void setValueAt(Object value, int rowIndex, int columnIndex) {
		doSetValueAt(getRows().get(rowIndex), value, columnIndex);
	}

	/**
	 * A null row object is ignored, so the edit is dropped without error.
	 */
	public void doSetValueAt(T object, Object value, int columnIndex) {
		if (object != null) {
			BeanWrapper wrapper = PropertyAccessorFactory.forBeanPropertyAccess(object);
			TableProperty property = getProperty(columnIndex);
			String propertyName = property.getPropertyName();
			// With the default no-op hook, a value for a non-writable name is discarded.
			if (!wrapper.isWritableProperty(propertyName)) {
				setPropertyValue(object, propertyName, value);
			} else {
				wrapper.setPropertyValue(propertyName, value);
			}
		}
	}

	/**
	 * Sets the value of a custom property that is not writable through a
	 * {@link BeanWrapper}.
	 */
	protected void setPropertyValue(T object, String propertyName, Object value) {
		// NO-OP
	}

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		// Editability depends only on the column, so every row of a column behaves alike.
		return getProperty(columnIndex).isEditable();
	}

	@Override
	public Iterator<TableProperty> iterator() {
		return this.properties.iterator();
	}

	@Override
	public boolean hasProperty(String propertyName) {
		return getProperty(propertyName) != null;
	}

	@Override
	public void addProperty(TableProperty property) {
		// Null is ignored; no table event is fired, so callers must refresh the table themselves.
		if (property != null) {
			this.properties.add(property);
		}
	}

	@Override
	public void removeProperty(String propertyName) {
		TableProperty property = getProperty(propertyName);
		if (property != null) {
			// Removes the first property whose name matches, comparing through the list's equals.
			this.properties.remove(property);
		}
	}
}
