package at.faw.swing;

import java.awt.Color;
import java.io.Writer;

import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.JTextComponent;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * Shows text written to its writers in a text component. Each writer has its own foreground
 * color; text is inserted at the end (append) or at the start of the document, on the event
 * dispatch thread, whenever the writer is flushed. With a line limit the oldest lines are removed.
 * The component is made read-only.
 */
public class MessageConsole {

	private final JTextComponent textComponent;

	private final boolean append;

	private int messageLines = -1;

	public MessageConsole(JTextComponent textComponent, boolean append) {
		this.textComponent = textComponent;
		this.append = append;
		textComponent.setEditable(false);
	}

	/**
	 * Keeps at most this many lines; a value of 0 or less keeps all.
	 */
	public void setMessageLines(int messageLines) {
		this.messageLines = messageLines;
	}

	/**
	 * A writer that shows its text in the given color; null keeps the component's foreground.
	 */
	public Writer output(Color color) {
		SimpleAttributeSet attributes = new SimpleAttributeSet();
		if (color != null) {
			StyleConstants.setForeground(attributes, color);
		}
		return new ConsoleWriter(attributes);
	}

	public void clear() {
		SwingSupport.executeInEventDispatchThread(new Runnable() {
			@Override
			public void run() {
				textComponent.setText("");
			}
		});
	}

	protected void insert(String text, SimpleAttributeSet attributes) {
		Document document = textComponent.getDocument();
		try {
			if (append) {
				document.insertString(document.getLength(), text, attributes);
				textComponent.setCaretPosition(document.getLength());
			} else {
				document.insertString(0, text, attributes);
				textComponent.setCaretPosition(0);
			}
		} catch (BadLocationException e) {
			throw new IllegalStateException(e);
		}
		removeLines(document);
	}

	/**
	 * The oldest lines are at the start when appending and at the end otherwise.
	 */
	private void removeLines(Document document) {
		if (messageLines <= 0) {
			return;
		}
		Element root = document.getDefaultRootElement();
		int lines = root.getElementCount();
		// Text ending in a line break leaves an empty last line, which does not count.
		if (root.getElement(lines - 1).getStartOffset() == document.getLength()) {
			lines--;
		}
		int excess = lines - messageLines;
		if (excess <= 0) {
			return;
		}
		try {
			if (append) {
				int end = root.getElement(excess - 1).getEndOffset();
				document.remove(0, end);
			} else {
				int start = root.getElement(messageLines).getStartOffset();
				document.remove(start, document.getLength() - start);
			}
		} catch (BadLocationException e) {
			throw new IllegalStateException(e);
		}
	}

	private class ConsoleWriter extends Writer {

		private final SimpleAttributeSet attributes;

		private final StringBuilder buffer = new StringBuilder();

		ConsoleWriter(SimpleAttributeSet attributes) {
			this.attributes = attributes;
		}

		@Override
		public void write(char[] cbuf, int off, int len) {
			synchronized (lock) {
				buffer.append(cbuf, off, len);
			}
		}

		@Override
		public void flush() {
			final String text;
			synchronized (lock) {
				if (buffer.length() == 0) {
					return;
				}
				text = buffer.toString();
				buffer.setLength(0);
			}
			if (SwingUtilities.isEventDispatchThread()) {
				insert(text, attributes);
			} else {
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						insert(text, attributes);
					}
				});
			}
		}

		@Override
		public void close() {
			flush();
		}
	}
}
