/*
 * Draws a search score as a progress bar, scaled against the largest score seen so far.
 * getProgress turns a BigDecimal score into a percentage of a running maximum and raises that
 * maximum as a side effect. The render method and getString both call it, so the result depends on
 * the order in which cells are converted. reset sets the maximum back to 1 for a new set of
 * results.
 */
package at.faw.alfresco.ezuno.application.ui.table;

import java.awt.Component;
import java.math.BigDecimal;
import java.math.RoundingMode;

import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

import org.jdesktop.swingx.renderer.StringValue;

public class SearchScoreCellRenderer extends JProgressBar implements TableCellRenderer, StringValue {
	
	private static final long serialVersionUID = 1L;
	private BigDecimal max;
	
	public SearchScoreCellRenderer() {
		super(SwingConstants.HORIZONTAL);
		
		setMaximum(0);
		setMaximum(100);
		setBorderPainted(false);
		setStringPainted(true);
		
		max = new BigDecimal(1);
	}
	
	public void reset() {
		max = new BigDecimal(1);
	}

	public Component getTableCellRendererComponent(
			JTable table, Object value, boolean isSelected,
			boolean hasFocus, int row, int col) {
		BigDecimal d = getProgress(value);
		
		setValue(d.intValue());
		if (isStringPainted()) {
			setString(String.valueOf(d));
		} else {
			setString(null);
		}
		
		// Tooltip shows the bar value, the percentage and the current maximum, e.g. "50
		// (50/50000000)".
		StringBuilder sb = new StringBuilder();
		sb.append(getValue());
		sb.append(" (");
		sb.append(d.toPlainString());		
		sb.append("/");
		sb.append(max.toPlainString());
		sb.append(")");
		setToolTipText(sb.toString());
        
        return this;
	}
	
	protected BigDecimal getProgress(Object value) {
		BigDecimal d = (BigDecimal) value;
		if (value != null) {
			// Example: 0.5 becomes 0.50000000 and is then shifted to 50000000; if that is the new
			// maximum, the result is 100. A later 0.25 becomes 25000000*100/50000000 = 50. The
			// dividend has scale 0, so the result is a whole percentage.
			d = d.setScale(8, RoundingMode.HALF_UP).scaleByPowerOfTen(8);
        	if (d.compareTo(max) > 0) {
        		max = d;
        	}
        	
        	d = d.multiply(new BigDecimal(100)).divide(max, RoundingMode.HALF_UP);
        } else {
        	// A null score is drawn as a full bar of 100.
        	d = new BigDecimal(100);
        }
		
		return d;
	}

	/* (non-Javadoc)
	 * @see org.jdesktop.swingx.renderer.StringValue#getString(java.lang.Object)
	 */
	@Override
	public String getString(Object value) {
		return String.valueOf(getProgress(value).intValue());
	}
}
