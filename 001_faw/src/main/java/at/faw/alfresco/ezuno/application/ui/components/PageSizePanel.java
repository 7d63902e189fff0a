/*
 * Shows an integer entry field, optionally preceded by a resource-text label, for editing a page
 * size. The constructor only stores the start value and the label flag; createControl builds the
 * field and loads that value into it, so getPageSize and setPageSize work only after createControl
 * has run.
 */
package at.faw.alfresco.ezuno.application.ui.components;

import at.faw.alfresco.ezuno.application.BaseApplication;
import at.faw.alfresco.ezuno.application.ui.factories.ComponentFactory;
import at.faw.application.ResourceMap;
import at.faw.swing.XBigDecimalTextField;

import java.awt.BorderLayout;
import java.text.DecimalFormat;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class PageSizePanel extends BaseViewComponent {

	private int pageSize;

	private boolean showLabel = true;

	private XBigDecimalTextField field;

	public PageSizePanel(int pageSize, boolean showLabel) {
		this.pageSize = pageSize;
		this.showLabel = showLabel;
	}

	public int getPageSize() {
		Number val = field.getValue();
		// An empty field reads as 0.
		return val == null ? 0 : val.intValue();
	}

	public void setPageSize(int value) {
		field.setValue(value);
	}

	@Override
	protected JComponent createControl() {
		ComponentFactory f = ComponentFactory.getInstance();

		JPanel panel = f.createPanel();
		panel.setLayout(new BorderLayout());

		// The "###0" pattern shows whole numbers without grouping separators.
		field = new XBigDecimalTextField(4, 0, false, Integer.class,
				new DecimalFormat("###0"));
		field.setColumns(6);
		field.setHorizontalAlignment(SwingConstants.CENTER);

		ResourceMap resourceMap = BaseApplication.getInstance().getContext()
				.getResourceMap(this.getClass());

		JLabel tlabel = new JLabel(resourceMap.getString("itemsPerPage.text"));

		if (showLabel) {
			panel.add(tlabel, BorderLayout.WEST);
		}
		// The tooltip carries the label text even when showLabel is false and the label itself is
		// not added.
		field.setToolTipText(tlabel.getText());
		panel.add(field, BorderLayout.EAST);

		// Pushes the value given to the constructor into the newly made field.
		setPageSize(pageSize);

		return panel;
	}
}
