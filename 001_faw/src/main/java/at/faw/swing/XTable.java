package at.faw.swing;

import javax.swing.table.TableModel;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.table.ColumnFactory;

public class XTable extends JXTable {
	private static final long serialVersionUID = 1L;

	/**
	 * The column factory is set before the model, so it already creates the model's columns. A
	 * null factory means SwingX's shared default.
	 */
	public XTable(TableModel model, ColumnFactory columnFactory) {
		super();
		setColumnFactory(columnFactory);
		setModel(model);
	}
}
