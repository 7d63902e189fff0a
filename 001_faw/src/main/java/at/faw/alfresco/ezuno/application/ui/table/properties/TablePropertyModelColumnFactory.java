package at.faw.alfresco.ezuno.application.ui.table.properties;

import javax.swing.table.TableModel;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.table.ColumnFactory;
import org.jdesktop.swingx.table.TableColumnExt;

/**
 * {@link JXTable} {@link ColumnFactory} implementation which lets each
 * {@link TableProperty} install its settings on the matching column
 */
public class TablePropertyModelColumnFactory extends ColumnFactory {

	@Override
	public void configureTableColumn(TableModel model, TableColumnExt columnExt) {
		super.configureTableColumn(model, columnExt);
		// Models that are not a TablePropertyModel get only the default column setup. A null
		// property lookup is skipped.
		if (model instanceof TablePropertyModel) {
			int index = columnExt.getModelIndex();
			TableProperty property = ((TablePropertyModel) model).getProperty(index);
			if (property != null) {
				property.install(columnExt);
			}
		}
	}

	/**
	 * Calculates the header width; subclasses may override this to adjust it.
	 */
	@Override
	protected int calcHeaderWidth(JXTable table, TableColumnExt columnExt) {
		// Only delegates; this is the hook for subclasses.
		return super.calcHeaderWidth(table, columnExt);
	}
}
