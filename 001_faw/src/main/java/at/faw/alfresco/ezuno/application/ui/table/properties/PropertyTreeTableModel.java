/*
 * Tree-table model whose columns come from the subclass's getProperties list. getProperties is
 * called on every access, so the subclass owns the column list and addProperty and removeProperty
 * change that list directly. Each node goes through unwrapNode, which returns the node unchanged
 * by default, and its values are then read or written through a Spring BeanWrapper by property
 * name. Names the wrapper cannot handle fall back to the getPropertyValue and setPropertyValue
 * hooks. A built-in ColumnFactory lets each property install its settings on the matching column
 * and makes the header at least as wide as the property asks.
 */
package at.faw.alfresco.ezuno.application.ui.table.properties;

import at.faw.swing.ColumnFactoryProvider;

import java.util.Iterator;
import java.util.List;

import javax.swing.table.TableModel;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.table.ColumnFactory;
import org.jdesktop.swingx.table.TableColumnExt;
import org.jdesktop.swingx.treetable.TreeTableModel;
import org.springframework.beans.BeanWrapper;
import org.springframework.beans.PropertyAccessorFactory;

/**
 * <code>TreeTableModel</code> implementation with support for <i>custom</i>
 * table properties
 */
public abstract class PropertyTreeTableModel extends DefaultTreeModel implements TreeTableModel, ColumnFactoryProvider,
		TablePropertyModel {

	private static final long serialVersionUID = 1L;

	/**
	 * Column lookup uses the model index, so every column index must lie within getProperties.
	 */
	private transient ColumnFactory columnFactory = new ColumnFactory() {
		@Override
		public void configureTableColumn(TableModel model, TableColumnExt columnExt) {
			super.configureTableColumn(model, columnExt);
			// install runs after the default configuration, so the property's settings override
			// the factory defaults.
			getProperty(columnExt.getModelIndex()).install(columnExt);
		}

		@Override
		protected int calcHeaderWidth(JXTable table, TableColumnExt columnExt) {
			TableProperty property = getProperty(columnExt.getModelIndex());
			int width = property.getWidth();
			int calcWidth = super.calcHeaderWidth(table, columnExt);
			// Example: a property width of 120 and a computed header width of 80 give 120; a width
			// of 0 always leaves the computed value.
			return Math.max(width, calcWidth);
		}
	};

	protected PropertyTreeTableModel(TreeNode root) {
		super(root);
	}

	/**
	 * Returns all {@link TableProperty table properties} known to this model
	 */
	protected abstract List<TableProperty> getProperties();

	/**
	 * Returns the property for the given model column index
	 */
	@Override
	public TableProperty getProperty(int columnIndex) {
		// getColumnCount reads the same list, so column indices and property positions always
		// match.
		return getProperties().get(columnIndex);
	}

	/**
	 * Returns the property with the given {@link TableProperty#getPropertyName()
	 * property name}
	 */
	@Override
	public TableProperty getProperty(String name) {
		// The first property with a matching name wins; if none matches, the result is null.
		for (TableProperty property : getProperties()) {
			if (property.getPropertyName().equals(name)) {
				return property;
			}
		}
		return null;
	}

	@Override
	public int getColumnCount() {
		return getProperties().size();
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
	public Object getValueAt(Object node, int column) {
		// Subclasses override unwrapNode to read values from a node's payload instead of from the
		// node itself.
		return doGetValueAt(unwrapNode(node), column);
	}

	/**
	 * Returns the unwrapped value of a {@link TreeNode}
	 */
	protected Object unwrapNode(Object node) {
		return node;
	}

	protected Object doGetValueAt(Object object, int column) {
		return (object != null) ? doGetValue(object, getProperty(column)) : null;
	}

	protected Object doGetValue(Object object, TableProperty property) {
		BeanWrapper wrapper = PropertyAccessorFactory.forBeanPropertyAccess(object);
		String propertyName = property.getPropertyName();
		// A name with no readable bean getter goes to the getPropertyValue hook, which returns
		// null by default.
		if (!wrapper.isReadableProperty(propertyName)) {
			return getPropertyValue(object, propertyName);
		} else {
			return wrapper.getPropertyValue(propertyName);
		}
	}

	/**
	 * Returns the value of custom properties
	 */
	protected Object getPropertyValue(Object object, String propertyName) {
		return null;
	}

	@Override
	public boolean isCellEditable(Object node, int column) {
		// Editability is decided per column, regardless of the node.
		return getProperty(column).isEditable();
	}

	@Override
	public void setValueAt(Object value, Object node, int column) {
		doSetValueAt(unwrapNode(node), value, column);
	}

	public void doSetValueAt(Object object, Object value, int columnIndex) {
		if (object != null) {
			BeanWrapper wrapper = PropertyAccessorFactory.forBeanPropertyAccess(object);
			TableProperty property = getProperty(columnIndex);
			String propertyName = property.getPropertyName();
			// With the default no-op hook, writes to non-writable names are silently lost; null
			// objects are skipped entirely.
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
	protected void setPropertyValue(Object object, String propertyName, Object value) {
		// NO-OP
	}

	@Override
	public ColumnFactory getColumnFactory() {
		// The same factory instance is returned on each call.
		return this.columnFactory;
	}

	@Override
	public Iterator<TableProperty> iterator() {
		return getProperties().iterator();
	}

	@Override
	public boolean hasProperty(String propertyName) {
		return getProperty(propertyName) != null;
	}

	@Override
	public void addProperty(TableProperty property) {
		if (property != null) {
			// The list returned by getProperties is changed in place, and no tree or column event
			// is fired.
			getProperties().add(property);
		}
	}

	@Override
	public void removeProperty(String propertyName) {
		TableProperty property = getProperty(propertyName);
		if (property != null) {
			getProperties().remove(property);
		}
	}
}
