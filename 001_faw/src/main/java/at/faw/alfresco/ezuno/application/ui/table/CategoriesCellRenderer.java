/*
 * Shows a cell's category ids as a comma-separated list of category names, with an optional icon
 * and an HTML tooltip that puts each name on its own line. Rendering first turns the cell value
 * into a list of id strings. Each id is then resolved to a Category through the RemoteService, and
 * ids with no match are dropped. Finally the trimmed, non-blank names are joined.
 */
package at.faw.alfresco.ezuno.application.ui.table;

import at.faw.alfresco.ezuno.model.remote.Category;
import at.faw.alfresco.ezuno.service.RemoteService;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import org.apache.commons.lang3.StringUtils;

public class CategoriesCellRenderer extends DefaultTableCellRenderer {

	private static final long serialVersionUID = 1L;
	
	private RemoteService remoteService;
	
	private Icon icon;
	
	public CategoriesCellRenderer(RemoteService remoteService) {
		
		super();
		
		this.remoteService = remoteService;
	}
	
	public CategoriesCellRenderer(RemoteService remoteService, Icon icon) {
		
		this(remoteService);
		
		this.icon = icon;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		
		// The inner call takes the Object overload and yields id strings. The outer call then
		// takes the List<String> overload and resolves those ids.
		List<Category> categories = getCategories(getCategories(value));
		String text = getText(categories, false, ", ");

		// The icon is shown only when at least one name survives. It is cleared otherwise, because
		// the same renderer component is reused for every cell.
		if (StringUtils.isNotEmpty(text)) {
			setIcon(icon);
		}
		else
			setIcon(null);

		// trimToNull turns an empty result into null, which leaves the cell with no tooltip.
		setToolTipText(StringUtils.trimToNull(getText(categories, true, "<br>")));

		return super.getTableCellRendererComponent(table, text, isSelected, hasFocus, row, column);
	}

	/**
	 * Get categories as string separated by <code>separator</code>
	 * 
	 * @param categories
	 * @param html wrap the result in html tags
	 * @param separator
	 * 
	 * @return String
	 */
	protected String getText(List<Category> categories, boolean html, String separator) {

		StringBuilder sb = new StringBuilder();

		for (Category c : categories) {

			// Blank names are skipped, and a separator is added only between kept names. For
			// example, "A", " ", "B" gives "A, B".
			String name = StringUtils.trimToNull(c.getName());

			if (name != null) {

				if (sb.length() != 0)
					sb.append(separator);

				sb.append(name);
			}
		}

		// Only non-empty text is wrapped, so a cell with no names yields "" rather than
		// "<html></html>".
		if (html && sb.length() > 0) {
			sb.insert(0, "<html>");
			sb.append("</html>");
		}

		return sb.toString();
	}

	/**
	 * Resolve category ids to category objects
	 * 
	 * @param categoryIds ids of the categories
	 * 
	 * @return Category-objects
	 */
	@SuppressWarnings("unchecked")
	protected List<Category> getCategories(List<String> categoryIds) {

		List<Category> categories = new ArrayList<Category>(categoryIds.size());

		for (String categoryId : categoryIds) {
			
			// Each id costs one RemoteService lookup on every render. Ids that return null are
			// left out.
			Category c = remoteService.getCategory(categoryId);
			
			if (c != null) {
				categories.add(c);
			}
		}

		return categories;
	}

	/**
	 * Extract categories from value object
	 * 
	 * @param value value can be of type Collection<String> or object
	 * 
	 * @return List<String>
	 */
	@SuppressWarnings("unchecked")
	protected List<String> getCategories(Object value) {

		if (value instanceof Collection) {
			return (List<String>) value;
		}

		// A null value gives an empty list, so the cell is blank. Any other single value is taken
		// as one id.
		return value == null ? Collections.<String> emptyList() : Collections.singletonList((String) value);
	}
}
