package at.faw.alfresco.ezuno.application.ui.table.properties;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import javax.swing.table.TableCellRenderer;

import org.jdesktop.swingx.table.TableColumnExt;

/**
 * One column of a {@link TablePropertyModel}: the bean property of the row objects it shows
 * ("this" for the row object itself), its title, value class, renderer, comparator, and how the
 * column starts out (visible, width, editable). {@link #install(TableColumnExt)} puts these on the
 * table column, whose identifier is the property name.
 */
public class TableProperty {

	private String propertyName;
	private String name;
	private String description;
	private Class<?> propertyClass = Object.class;
	private TableCellRenderer cellRenderer;
	private Comparator<?> comparator;
	private boolean editable;
	private boolean visible = true;
	private int width;
	private int maxWidth;
	/**
	 * Further values kept with the column, for example the property type it was built from.
	 */
	private Map<String, Object> properties = new HashMap<String, Object>();

	public TableProperty(String propertyName) {
		this.propertyName = propertyName;
	}

	public String getPropertyName() {
		return propertyName;
	}

	/**
	 * The column title.
	 */
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Shown as tool-tip of the column header.
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	public Class<?> getPropertyClass() {
		return propertyClass;
	}

	public void setPropertyClass(Class<?> propertyClass) {
		this.propertyClass = propertyClass;
	}

	/**
	 * Null leaves the table's default renderer for the property class.
	 */
	public TableCellRenderer getCellRenderer() {
		return cellRenderer;
	}

	public void setCellRenderer(TableCellRenderer cellRenderer) {
		this.cellRenderer = cellRenderer;
	}

	/**
	 * Null when the column has no own sort order.
	 */
	public Comparator<?> getComparator() {
		return comparator;
	}

	public void setComparator(Comparator<?> comparator) {
		this.comparator = comparator;
	}

	public boolean isEditable() {
		return editable;
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	/**
	 * Preferred width in pixels; 0 leaves the width to the table.
	 */
	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	/**
	 * Maximal width in pixels; 0 means no limit.
	 */
	public void setMaxWidth(int maxWidth) {
		this.maxWidth = maxWidth;
	}

	public Map<String, Object> getProperties() {
		return properties;
	}

	/**
	 * Configures the column created for this property.
	 */
	public void install(TableColumnExt column) {
		column.setIdentifier(propertyName);
		column.setHeaderValue(name);
		column.setToolTipText(description);
		if (cellRenderer != null) {
			column.setCellRenderer(cellRenderer);
		}
		if (comparator != null) {
			column.setComparator(comparator);
		}
		column.setEditable(editable);
		if (width > 0) {
			column.setPreferredWidth(width);
		}
		if (maxWidth > 0) {
			column.setMaxWidth(maxWidth);
		}
		column.setVisible(visible);
	}
}
