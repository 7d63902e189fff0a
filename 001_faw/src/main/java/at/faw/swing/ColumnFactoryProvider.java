package at.faw.swing;

import org.jdesktop.swingx.table.ColumnFactory;

/**
 * A model that supplies the column factory of the table showing it.
 */
public interface ColumnFactoryProvider {
	ColumnFactory getColumnFactory();
}
