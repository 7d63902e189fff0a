/*
 * Fallback viewer that accepts every data source and only shows a localized notice that names the
 * source's content type, without reading the content. It keeps no per-document state, so closing
 * does nothing and it never offers a selection.
 */
package at.faw.alfresco.ezuno.application.ui.components.viewer.other;

import at.faw.alfresco.ezuno.application.ui.components.viewer.AbstractViewer;
import at.faw.alfresco.ezuno.application.ui.components.viewer.selection.Selection;
import at.faw.alfresco.ezuno.application.ui.factories.ComponentFactory;
import at.faw.application.ResourceMap;

import java.awt.BorderLayout;
import java.awt.GridBagLayout;
import java.util.Map;

import javax.activation.DataSource;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class NotAvailableViewer extends AbstractViewer {

	private JLabel infoLabel;

	public static NotAvailableViewer createNew() {
		return new NotAvailableViewer();
	}

	@Override
	public boolean isSupported(DataSource source) {
		// Returns true for any source, including one whose content type is null.
		return true;
	}

	@Override
	public void close(DataSource source) {
	}

	@Override
	public void closeAll() {
	}

	@Override
	public boolean hasSelection() {
		return false;
	}

	@Override
	public Selection getSelection() {
		return null;
	}

	@Override
	protected JComponent createViewer() {
		ComponentFactory factory = ComponentFactory.getInstance();

		JPanel component = factory.createPanel(new BorderLayout());

		JPanel infoPanel = factory.createPanel(new GridBagLayout());
		infoPanel.setOpaque(true);
		infoPanel.setBackground(getViewerBackground(component));

		infoLabel = factory.createLabel();
		infoLabel.setHorizontalAlignment(SwingConstants.CENTER);
		infoLabel.setVerticalAlignment(SwingConstants.CENTER);
		infoPanel.add(infoLabel);

		component.add(infoPanel, BorderLayout.CENTER);

		return component;
	}

	@Override
	protected void doOpen(DataSource source, Map<String, Object> parameters) {
		ResourceMap resourceMap = getResourceMap();
		String contentType = source.getContentType();
		// The content type is passed as the argument of the info.text resource, so a source of
		// type text/csv yields that message formatted with text/csv.
		infoLabel.setText(resourceMap.getString("info.text", contentType));

		getControl().repaint();
	}
}
