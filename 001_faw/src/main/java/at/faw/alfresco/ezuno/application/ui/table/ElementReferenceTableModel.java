/*
 * Supplies rows of ElementReference objects to a property-driven table. Each column is a
 * TableProperty keyed by a property name, and cell values are read and written through
 * ElementReference getProperty and setProperty. createDefaultTableProperties builds the fixed
 * column set, taking display names from a resource map and attaching comparators and renderers;
 * the constructor hands these columns to PropertyTableModel. The row list is kept as the caller's
 * own list, and addElements and clear change it in place while firing the matching table events.
 */
package at.faw.alfresco.ezuno.application.ui.table;

import at.faw.alfresco.ezuno.application.BaseApplication;
import at.faw.alfresco.ezuno.application.ui.components.tag.TagTableElementCellRenderer;
import at.faw.alfresco.ezuno.application.ui.table.properties.PropertyTableModel;
import at.faw.alfresco.ezuno.application.ui.table.properties.TableProperty;
import at.faw.alfresco.ezuno.common.comparator.NaturalStringComparator;
import at.faw.alfresco.ezuno.common.support.ObjectPath;
import at.faw.alfresco.ezuno.model.remote.DefaultElementReferenceSorters;
import at.faw.alfresco.ezuno.model.remote.ElementReference;
import at.faw.alfresco.ezuno.service.RemoteService;
import at.faw.application.ResourceMap;
import at.faw.application.support.Platform;
import at.faw.swing.XTable;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.jdesktop.swingx.table.TableColumnExt;
import org.springframework.util.comparator.ComparableComparator;

public class ElementReferenceTableModel extends PropertyTableModel<ElementReference> {
	
	private static final long serialVersionUID = 1L;

	/**
	 * The list must accept add and clear, because addElements and clear mutate it directly. A
	 * fixed-size list such as one from Arrays.asList would throw on those calls.
	 */
	private List<ElementReference> elements;
	
	/**
	 * This method is static so the columns can be built inside the constructor's super call,
	 * before any instance field is set.
	 */
	public static List<TableProperty> createDefaultTableProperties(RemoteService remoteService, TagTableElementCellRenderer tagRenderer) {
		
		List<TableProperty> props = new ArrayList<TableProperty>();
		
		ResourceMap resourceMap = BaseApplication.getInstance().getContext().getResourceMap(ElementReferenceTableModel.class, Object.class);
		
		// The name column's values are typed as ElementReference. This lets the tag renderer and
		// the BY_NAME_ASC comparator work on the reference object rather than on a string.
		TableProperty p = new TableProperty("this");
		p.setName(resourceMap.getString("elementReference.name"));
		p.setPropertyClass(ElementReference.class);
		p.setCellRenderer(tagRenderer);
		p.setComparator(DefaultElementReferenceSorters.BY_NAME_ASC);
		props.add(p);
		
		p = new TableProperty("type");
		p.setName(resourceMap.getString("elementReference.type"));
		p.setPropertyClass(String.class);
		p.setComparator(NaturalStringComparator.getNaturalComparator());
		p.setCellRenderer(new TypeCellRenderer(remoteService));
		// Type, mime type, path, creator and create date columns start hidden when
		// Platform.isEmbedded() is true.
		p.setVisible(!Platform.isEmbedded());
		props.add(p);
		
		p = new TableProperty("cmis:contentStreamMimeType");
		p.setName(resourceMap.getString("elementReference.mimeType"));
		p.setPropertyClass(String.class);
		p.setComparator(NaturalStringComparator.getNaturalComparator());
		p.setCellRenderer(new MimeTypeCellRenderer(remoteService));
		p.setVisible(!Platform.isEmbedded());
		props.add(p);
		
		p = new TableProperty("size");
		p.setName(resourceMap.getString("elementReference.size"));
		// Declaring the size column as Long matches ByteCellRenderer, which formats only Long
		// values and leaves every other value blank.
		p.setPropertyClass(Long.class);
		p.setComparator(ComparableComparator.INSTANCE);
		p.setCellRenderer(new ByteCellRenderer());
		props.add(p);
		
		p = new TableProperty("path");
		p.setName(resourceMap.getString("elementReference.path"));
		p.setComparator(ComparableComparator.INSTANCE);
		p.setPropertyClass(ObjectPath.class);
		p.setVisible(!Platform.isEmbedded());
		props.add(p);

		p = new TableProperty("creator");
		p.setName(resourceMap.getString("elementReference.creator"));
		p.setPropertyClass(String.class);
		p.setComparator(ComparableComparator.INSTANCE);
		p.setCellRenderer(TextCellRenderer.create(TextCellRenderer.Style.TRIM));
		p.setVisible(!Platform.isEmbedded());
		props.add(p);
		
		p = new TableProperty("createDate");
		p.setName(resourceMap.getString("elementReference.createDate"));
		p.setComparator(ComparableComparator.INSTANCE);
		p.setPropertyClass(Calendar.class);
		p.setVisible(!Platform.isEmbedded());
		props.add(p);
		
		p = new TableProperty("modifier");
		p.setName(resourceMap.getString("elementReference.modifier"));
		p.setPropertyClass(String.class);
		p.setComparator(ComparableComparator.INSTANCE);
		p.setCellRenderer(TextCellRenderer.create(TextCellRenderer.Style.TRIM));
		props.add(p);
		
		p = new TableProperty("modifiedDate");
		p.setName(resourceMap.getString("elementReference.modifiedDate"));
		p.setPropertyClass(Calendar.class);
		p.setComparator(ComparableComparator.INSTANCE);
		props.add(p);
		
		p = new TableProperty("score");
		p.setName(resourceMap.getString("elementReference.score"));
		p.setPropertyClass(BigDecimal.class);
		p.setComparator(ComparableComparator.INSTANCE);
		// The score column keeps this exact renderer instance, so clear() can look it up by the
		// key "score" and reset it.
		SearchScoreCellRenderer renderer = new SearchScoreCellRenderer();
		p.setCellRenderer(renderer);
		// The width is capped at 80, so this narrow numeric column does not take space from the
		// others.
		p.setMaxWidth(80);
		props.add(p);
		
		return props;
	}
	
	public ElementReferenceTableModel(RemoteService remoteService, TagTableElementCellRenderer tagRenderer, List<ElementReference> elements) {
		super(createDefaultTableProperties(remoteService, tagRenderer));
		
		this.elements = elements;
	}
	
	/**
	 * Acts on the column of the given table that matches the property. An unknown property returns
	 * no column and is silently ignored.
	 */
	protected void setVisible(XTable table, String property, boolean visible) {
		
		TableColumnExt column = table.getColumnExt(property);
		
		if (column != null)
			column.setVisible(visible);
	}
	
	public void setElements(List<ElementReference> elements) {
		
		this.elements = elements;
		
		// Replacing the whole list fires a full data change, because row counts and contents may
		// differ completely.
		fireTableDataChanged();
	}
	
	public void addElements(List<ElementReference> elements) {
		
		// A null list is ignored and fires no event.
		if (elements != null) {
			
			// New rows go at the end: with 3 rows and 2 added, the event covers rows 3 to 4. An
			// empty list fires no event.
			int firstRow = this.elements.size();
			
			for (ElementReference ref : elements) {
				this.elements.add(ref);
			}
			
			int lastRow = this.elements.size() - 1;
			
			if (lastRow >= firstRow)
				fireTableRowsInserted(firstRow, lastRow);
		}
	}
	
	public void addElements(ElementReference... elements) {
		
		// A null array is ignored. Otherwise the array is wrapped as a list and added through the
		// list overload.
		if (elements != null)
			addElements(Arrays.asList(elements));
	}
	
	public void clear() {
		
		elements.clear();
		
		// The cast relies on the score column still holding the SearchScoreCellRenderer set in
		// createDefaultTableProperties. Swapping that renderer would make clear() throw
		// ClassCastException.
		SearchScoreCellRenderer renderer = (SearchScoreCellRenderer) getProperty("score").getCellRenderer();
		
		// Resets the score renderer together with emptying the rows.
		renderer.reset();
		
		fireTableDataChanged();
	}

	@Override
	public int getRowCount() {
		return elements.size();
	}

	@Override
	protected List<ElementReference> getRows() {
		// Returns the live list, not a copy, so PropertyTableModel sees every change made here.
		return elements;
	}
	
	public ElementReference getRow(int row) {
		// The row must be a model index between 0 and getRowCount() - 1. Other values throw
		// IndexOutOfBoundsException.
		return elements.get(row);
	}

	@Override
	protected Object getPropertyValue(ElementReference object, String propertyName) {
		return object.getProperty(propertyName);
	}

	@Override
	protected void setPropertyValue(ElementReference object, String propertyName, Object value) {
		object.setProperty(propertyName, value);
	}
}
