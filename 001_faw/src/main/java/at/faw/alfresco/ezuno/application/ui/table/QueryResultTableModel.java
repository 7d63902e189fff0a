/*
 * Shows one page of CMIS query results at a time as a Swing table model. setPage skips the result
 * iterator to page*pageSize and copies up to pageSize rows into a list, which getRowCount and
 * getValueAt then read. The next, previous, first and last page methods all go through setPage.
 * Columns come from the property list of the first row of the first non-empty page, and later
 * pages keep that list, so every row is read by the same property positions. The constructor loads
 * page 0, so the model has rows and columns as soon as it is built.
 */
package at.faw.alfresco.ezuno.application.ui.table;

import at.faw.alfresco.ezuno.model.paging.PageIterator;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

import org.apache.chemistry.opencmis.client.api.QueryResult;
import org.apache.chemistry.opencmis.commons.data.PropertyData;
import org.apache.commons.collections.IteratorUtils;

public class QueryResultTableModel extends AbstractTableModel {
	
	private static final long serialVersionUID = 1L;
	/**
	 * Full result set; each page is read from it again with skipTo, not held in memory.
	 */
	private PageIterator<QueryResult> data;
	private PageIterator<QueryResult> pageData;

	/**
	 * Rows of the current page: fewer than pageSize on a short page, and none when the page is
	 * empty.
	 */
	private List<QueryResult> rowsAtPage;
	private int page = 0;
	private int pageSize = 100;
	
	/**
	 * Column definitions taken from one sample row; it stays null only until the first setPage.
	 */
	private List<PropertyData<?>> properties;
	
	@SuppressWarnings("unchecked")
	public QueryResultTableModel(PageIterator<QueryResult> data, int pageSize) {
		this.data = data;
		this.pageSize = pageSize;
		
		setPage(0);
	}
	
	public void setPageSize(int pageSize) {
		// Only stores the size; the current rows are not reloaded until the next setPage, but
		// isLastPage uses the new size at once.
		this.pageSize = pageSize;
	}
	
	public int getPageSize() {
		return pageSize;
	}
	
	public void setPage(int page) {
		// A negative page is ignored, and the current page and rows stay as they were.
		if (page < 0) {
			return;
		}
		
		this.page = page;
		int itemsPerPage = getPageSize();
		
		// Example: page 2 with a page size of 100 skips 200 results and reads up to 100 more.
		this.pageData = this.data.skipTo(page * itemsPerPage).getPage(itemsPerPage);
		this.rowsAtPage = IteratorUtils.toList(pageData.iterator());
		
		// Columns are chosen only while none are known, which fires a structure change; after that
		// only a data change fires. An empty first page leaves an empty list, so the next setPage
		// tries again.
		if (this.properties == null || this.properties.isEmpty()) {
			if (!this.rowsAtPage.isEmpty()) {
				this.properties = this.rowsAtPage.get(0).getProperties();
			} else {
				this.properties = new ArrayList<PropertyData<?>>();
			}
			
			fireTableStructureChanged();
		} else {
			fireTableDataChanged();
		}
	}
	
	public int getPage() {
		return page;
	}
	
	public boolean hasNextPage() {
		return !isLastPage();
	}
	
	public boolean hasPrevPage() {
		return page > 0;
	}
	
	public boolean isFirstPage() {
		return page == 0;
	}

	/**
	 * A full page is never last, so with exactly 200 results and a size of 100, page 1 still
	 * reports a next page and page 2 loads zero rows.
	 */
	public boolean isLastPage() {
		// A page counts as last when it is empty or has fewer rows than the page size.
		return rowsAtPage.size() == 0 || rowsAtPage.size() < getPageSize();
	}

	public void nextPage() {
		if (hasNextPage()) {
			setPage(page + 1);
		}
	}
	
	public void prevPage() {
		if (hasPrevPage()) {
			setPage(page - 1);
		}
	}
	
	public void lastPage() {
		setPage(getPages());
	}
	
	public void firstPage() {
		setPage(0);
	}
	
	public int getPages() {
		return -1;
	}

	/* (non-Javadoc)
	 * @see javax.swing.table.TableModel#getColumnName(int)
	 */
	@Override
	public String getColumnName(int column) {
		StringBuilder sb = new StringBuilder();
		// The header is the property id at that position in the sample row.
		PropertyData<?> property = properties.get(column);
		sb.append(property.getId());
		
		return sb.toString();
	}

	/* (non-Javadoc)
	 * @see javax.swing.table.TableModel#getColumnClass(int)
	 */
	@Override
	public Class<?> getColumnClass(int columnIndex) {
		// The class comes from the sample row's first value; for a null value AbstractTableModel
		// returns Object.
		Object value = properties.get(columnIndex).getFirstValue();
		if (value != null) {
			return value.getClass();
		}
		return super.getColumnClass(columnIndex);
	}

	/* (non-Javadoc)
	 * @see javax.swing.table.TableModel#getRowCount()
	 */
	@Override
	public int getRowCount() {
		return rowsAtPage.size();
	}

	/* (non-Javadoc)
	 * @see javax.swing.table.TableModel#getColumnCount()
	 */
	@Override
	public int getColumnCount() {
		return properties.size();
	}

	/* (non-Javadoc)
	 * @see javax.swing.table.TableModel#getValueAt(int, int)
	 */
	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		// The cell is read by position in this row's own property list. No values gives null,
		// several values give the whole list, and one value gives that element.
		PropertyData<?> data = rowsAtPage.get(rowIndex).getProperties().get(columnIndex);
		List<?> values = data.getValues();
		if (values.isEmpty()) {
			return null;
		}
		
		if (values.size() > 1) {
			return values;
		}
		
		return values.get(0);
	}
}
