package at.faw.alfresco.ezuno.application.ui.table.properties;

import at.faw.alfresco.ezuno.application.ui.table.DateCellRenderer;
import at.faw.alfresco.ezuno.common.tree.Node;
import at.faw.alfresco.ezuno.model.remote.ElementReference;

import ca.odell.glazedlists.TextFilterator;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import javax.swing.table.TableCellRenderer;

import org.apache.commons.lang3.StringUtils;
import org.jdesktop.swingx.renderer.StringValue;

/**
 * Implementation of a {@link TextFilterator} which collects the values of a
 * nodes properties into a list of strings which can be used to perform a
 * filtering based on string content (e.g. for use with a textfield and a string
 * filter matcher)
 */
public class NodePropertyFilterator implements TextFilterator<Object> {

	private PropertyTreeTableModel model;
	private Function<TableProperty, Boolean> visibility;

	public NodePropertyFilterator(PropertyTreeTableModel model, Function<TableProperty, Boolean> visibility) {
		this.model = model;
		this.visibility = visibility;
	}

	@Override
	public void getFilterStrings(List<String> baseList, Object element) {
		// Elements that are not a Node give a null object.
		Object object = getUserObject(element);
		if (object == null) {
			return;
		}
		for (TableProperty property : model) {
			// Only properties the function maps to TRUE contribute. A null result counts as
			// hidden.
			if (Boolean.TRUE.equals(visibility.apply(property))) {
				Object value = model.doGetValue(object, property);
				if (value != null) {
					TableCellRenderer renderer = property.getCellRenderer();
					// The renderer's text is preferred, so the filter matches what the cell shows
					// rather than the raw value.
					if (renderer instanceof StringValue) {
						baseList.add(StringUtils.trimToEmpty(((StringValue) renderer).getString(value)));
					} else if (value instanceof Calendar || value instanceof Date) {
						// Date values are converted with the default date cell renderer
						baseList.add(StringUtils.trimToEmpty(DateCellRenderer.DEFAULT.getString(value)));
					} else if (value instanceof ElementReference) {
						baseList.add(((ElementReference) value).getDisplayName());
					} else {
						// The value is non-null here, so this is its toString().
						baseList.add(Objects.toString(value));
					}
				} else if (property.getPropertyClass() == Boolean.class) {
					// Missing Boolean values are treated as false
					baseList.add(Boolean.FALSE.toString());
				}
			}
		}
	}

	/**
	 * Returns the underlying {@code UserObject} or {@code null} if the element is
	 * not a {@link Node}.
	 */
	protected Object getUserObject(Object element) {
		if (element instanceof Node) {
			return ((Node) element).getUserObject();
		}
		return null;
	}
}
