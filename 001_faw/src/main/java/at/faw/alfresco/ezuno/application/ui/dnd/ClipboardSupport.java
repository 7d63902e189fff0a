/*
 * Static helpers over the system clipboard: reading text or data of a given flavor, clearing it,
 * and writing plain text together with HTML, including hyperlinks built from Link values. getData,
 * hasData and isSupported swallow failures and answer null or false, and clear ignores an
 * unavailable clipboard. text and the write methods let exceptions propagate.
 */
package at.faw.alfresco.ezuno.application.ui.dnd;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

import org.apache.commons.lang3.ArrayUtils;
import org.jdesktop.swingx.plaf.basic.core.BasicTransferable;

public final class ClipboardSupport {
	/**
	 * %1$s takes the URL and %2$s the title; getHyperlink wraps the anchor in a full document,
	 * while HTML_HREF_TEMPLATE is the bare anchor.
	 */
	private static String HTML_HYPERLINK_TEMPLATE = "<html>\n<body>\n\n<a href='%1$s'>%2$s</a>\n\n</body>\n</html>";
	private static String HTML_HREF_TEMPLATE = "<a href='%1$s'>%2$s</a>";

	/**
	 * Failures are not caught. Null is returned only when the data read is not a String.
	 */
	public static String text() throws Exception {
		Object data = getClipboard().getContents(null).getTransferData(DataFlavor.stringFlavor);
		if (data instanceof String) {
			return (String) data;
		}
		return null;
	}

	/**
	 * An IllegalStateException, raised while the clipboard is unavailable, is ignored, so the old
	 * contents may remain.
	 */
	public static void clear() {
		try {
			getClipboard().setContents(new EmptyTransferable(), null);
		} catch (IllegalStateException e) {
		}
	}

	/**
	 * The cast is unchecked, so a wrong T fails only where the caller uses the value; any
	 * Throwable, such as an unsupported flavor, yields null.
	 */
	public static <T> T getData(DataFlavor flavor) {
		try {
			Transferable contents = getClipboard().getContents(null);
			if (contents == null) {
				return null;
			}
			@SuppressWarnings("unchecked")
			T data = (T) contents.getTransferData(flavor);
			return data;
		} catch (Throwable e) {
			return null;
		}
	}

	/**
	 * Reads the data itself, unlike isSupported, which only asks whether the flavor is offered.
	 */
	public static boolean hasData(DataFlavor flavor) {
		Object data = getData(flavor);
		return data != null;
	}

	public static boolean isSupported(DataFlavor flavor) {
		try {
			Transferable contents = getClipboard().getContents(null);
			if (contents == null)
				return false;

			return contents.isDataFlavorSupported(flavor);
		} catch (Throwable e) {
			return false;
		}
	}

	public static void copy(String toCopy) {
		getClipboard().setContents(new StringSelection(toCopy), null);
	}

	public static String getHyperlink(Link link) {
		// The URL and title are HTML-escaped before insertion.
		return String.format(HTML_HYPERLINK_TEMPLATE, escapeHtml(link.getUrl()), escapeHtml(link.getTitle()));
	}

	public static String getHyperlinkReference(Link link) {
		return String.format(HTML_HREF_TEMPLATE, escapeHtml(link.getUrl()), escapeHtml(link.getTitle()));
	}

	/**
	 * Replaces & first so that the entities added for the other characters are not escaped twice;
	 * for example, a<b&c becomes a&lt;b&amp;c. Null stays null.
	 */
	private static String escapeHtml(String s) {
		if (s == null) {
			return null;
		}
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
				.replace("'", "&#39;");
	}

	/**
	 * Plain text joins URLs with spaces and HTML joins anchors with &nbsp;. For two links this
	 * gives "u1 u2" and "<html><body><a href='u1'>t1</a>&nbsp;<a href='u2'>t2</a></body></html>".
	 * A null or empty array gives empty text and an empty body.
	 */
	public static void copyHyperlink(Link... links) {
		StringBuilder plain = new StringBuilder();
		StringBuilder html = new StringBuilder();

		html.append("<html><body>");
		if (ArrayUtils.isNotEmpty(links)) {
			for (int i = 0; i < links.length; i++) {
				Link link = links[i];
				if (i > 0) {
					plain.append(" ");
					html.append("&nbsp;");
				}
				// URLs in the plain text are added raw; only the HTML part is escaped.
				plain.append(link.getUrl());
				html.append(getHyperlinkReference(link));
			}
		}
		html.append("</body></html>");

		Clipboard clipboard = getClipboard();
		clipboard.setContents(new BasicTransferable(plain.toString(), html.toString()), null);
	}

	public static void copyHyperlink(Link link) {
		String hyperlink = getHyperlink(link);
		Clipboard clipboard = getClipboard();
		// The plain text is the raw URL, and the HTML is the full escaped document from
		// getHyperlink.
		clipboard.setContents(new BasicTransferable(link.getUrl(), hyperlink), null);
	}

	public static void copyText(String plain, String html) {
		Clipboard clipboard = getClipboard();
		clipboard.setContents(new BasicTransferable(plain, html), null);
	}

	public static Clipboard getClipboard() {
		return Toolkit.getDefaultToolkit().getSystemClipboard();
	}

	/**
	 * Offers no flavor and refuses every request, so setting it leaves readers with nothing to
	 * read.
	 */
	public static class EmptyTransferable implements Transferable {
		@Override
		public DataFlavor[] getTransferDataFlavors() {
			return new DataFlavor[] {};
		}

		@Override
		public boolean isDataFlavorSupported(DataFlavor flavor) {
			return false;
		}

		@Override
		public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
			throw (new UnsupportedFlavorException(flavor));
		}
	}

	/**
	 * Value holder; the clipboard methods here use only url and title.
	 */
	public static class Link {
		private String url;
		private String title;
		private String description;

		public Link(String url, String title, String description) {
			this.url = url;
			this.title = title;
			this.description = description;
		}

		public String getUrl() {
			return url;
		}

		public void setUrl(String url) {
			this.url = url;
		}

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public String getDescription() {
			return description;
		}

		public void setDescription(String description) {
			this.description = description;
		}
	}
}
