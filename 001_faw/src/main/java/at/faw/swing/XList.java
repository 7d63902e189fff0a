/*
 * A SwingX list whose tooltips can come from a pluggable Value keyed by the row under the mouse,
 * shown in a size-capped tooltip.
 */
package at.faw.swing;

import at.faw.swing.model.Row;
import at.faw.swing.model.Value;

import java.awt.event.MouseEvent;

import javax.swing.JToolTip;
import javax.swing.ListModel;

import org.jdesktop.swingx.JXList;

public class XList extends JXList {
	private static final long serialVersionUID = 1L;

	private Value<Row, String> toolTipValue;

	public XList(ListModel<?> dataModel, boolean autoCreateRowSorter) {
		super(dataModel, autoCreateRowSorter);
	}

	public XList(ListModel<?> dataModel) {
		super(dataModel);
	}

	public void setToolTipValue(Value<Row, String> toolTipValue) {
		this.toolTipValue = toolTipValue;
	}

	@Override
	public String getToolTipText(MouseEvent event) {
		// Falls back to the standard tooltip when no Value is set, when the pointer maps to no row
		// (index -1), or when the Value returns null.
		if ((toolTipValue != null) && (event != null)) {
			int row = locationToIndex(event.getPoint());
			if (row >= 0) {
				String text = toolTipValue.getValue(new Row(row));
				if (text != null) {
					return text;
				}
			}
		}
		return super.getToolTipText(event);
	}

	@Override
	public JToolTip createToolTip() {
		// Caps tooltips at 600 by 300 pixels.
		JToolTip tip = new XToolTip(600, 300);
		tip.setComponent(this);
		return tip;
	}
}
