/*
 * Shows a bold title with an icon for an element reference, in a header strip above a body area.
 * Both the title text and the icon come from the label provider passed to the constructor.
 * setReference stores the reference and rewrites the title at once, so createControl must already
 * have created titleLabel.
 */
package at.faw.alfresco.ezuno.application.ui.components;

import at.faw.alfresco.ezuno.application.ui.factories.ComponentFactory;
import at.faw.alfresco.ezuno.application.ui.provider.ElementReferenceLabelProvider;
import at.faw.alfresco.ezuno.model.remote.ElementReference;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class PreviewComponent extends BaseViewComponent {

	private ElementReference reference;

	private JLabel titleLabel;

	private ElementReferenceLabelProvider labelProvider;

	public PreviewComponent(ElementReferenceLabelProvider labelProvider) {
		this.labelProvider = labelProvider;
	}

	public void setReference(ElementReference reference) {
		this.reference = reference;
		updateTitle(reference);
	}

	protected ElementReference getReference() {
		return reference;
	}

	protected void updateTitle(ElementReference ref) {
		String label = labelProvider.getLabel(ref);
		// The label is wrapped in HTML so the JLabel renders it in bold.
		String buf = "<html><b>" + label + "</b></html>";
		titleLabel.setText(buf);
		titleLabel.setIcon(labelProvider.getIcon(ref));
	}

	@Override
	protected JComponent createControl() {
		ComponentFactory f = ComponentFactory.getInstance();

		JPanel panel = f.createPanel(new BorderLayout());

		// header
		JPanel header = f.createHeaderPanel(new BorderLayout());
		f.setControlBorder(header, 0, 0, 1, 0, 3, 4, 3, 1);

		titleLabel = f.createLabel();

		header.add(titleLabel, BorderLayout.CENTER);

		// body
		JPanel body = f.createPanel(new BorderLayout());
		JLabel pane = f.createLabel();
		body.add(pane, BorderLayout.NORTH);

		// The header sits in NORTH and the body in CENTER, so the body takes all remaining space
		// when the panel grows.
		panel.add(header, BorderLayout.NORTH);
		panel.add(body, BorderLayout.CENTER);

		f.setControlBorder(panel, 0, 1, 0, 0);

		return panel;
	}

}
