/*
 * Shows a text message as a centered label: the label text is the data source's name and the
 * message body becomes the label's tooltip. createViewer builds the label that doOpen and closeAll
 * use, so the view has to exist before a source is opened.
 */
package at.faw.alfresco.ezuno.application.ui.components.viewer.other;

import at.faw.alfresco.ezuno.application.ui.components.viewer.AbstractViewer;
import at.faw.alfresco.ezuno.application.ui.components.viewer.selection.Selection;
import at.faw.alfresco.ezuno.application.ui.factories.ComponentFactory;

import java.awt.BorderLayout;
import java.awt.GridBagLayout;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Map;

import javax.activation.DataSource;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.apache.commons.io.IOUtils;

public class MessageViewer extends AbstractViewer {

	public static final String MESSAGE_MIMETYPE = "ezuno/message";
	private JLabel infoLabel;

	@Override
	public boolean isSupported(DataSource source) {
		// Matches only the exact string MESSAGE_MIMETYPE; String.equals is case-sensitive, so a
		// differently cased type is not accepted.
		return MESSAGE_MIMETYPE.equals(source.getContentType());
	}

	@Override
	public void close(DataSource source) {
		closeAll();
	}

	@Override
	public void closeAll() {
		// The label is null until createViewer has run, so closing before the view exists does
		// nothing.
		if (infoLabel != null) {
			infoLabel.setText(null);
		}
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
		// Clearing first means that if reading fails, the label stays blank instead of still
		// showing the previous message.
		closeAll();

		try (InputStream in = source.getInputStream()) {
			// The whole stream is read into memory with the platform default charset, not with a
			// charset taken from the source.
			String message = IOUtils.toString(in, Charset.defaultCharset());
			infoLabel.setText(source.getName());
			infoLabel.setToolTipText(message);
			getControl().repaint();
		} catch (IOException e) {
			// ignore
		}
	}
}
