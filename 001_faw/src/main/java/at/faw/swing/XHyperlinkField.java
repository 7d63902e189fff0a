/*
 * Shows a URL in a text field that acts as a hyperlink. On hover the text takes the link colour,
 * and with Ctrl held it is also underlined and gets a hand cursor. A Ctrl-click hands the text to
 * the desktop browser. The constructor derives the link font and captures the plain font and
 * colour once, and a single mouse listener switches between the two sets of values.
 */
package at.faw.swing;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Font;
import java.awt.event.MouseEvent;
import java.awt.font.TextAttribute;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JTextField;
import javax.swing.event.MouseInputAdapter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XHyperlinkField extends JTextField {
    private static final Logger logger = LoggerFactory.getLogger(XHyperlinkField.class);

    private static final long serialVersionUID = 1L;

    private Color linkColor;
    private Font linkFont;

    /**
     * Passes null text to the URL constructor, so the field starts empty.
     */
    public XHyperlinkField() {
        this(null);
    }

    public Color getLinkColor() {
        return linkColor;
    }

    public void setLinkColor(Color linkColor) {
        this.linkColor = linkColor;
    }

    public Font getLinkFont() {
        return linkFont;
    }

    public void setLinkFont(Font linkFont) {
        this.linkFont = linkFont;
    }

    public XHyperlinkField(String url) {
        super(url);

        // Captured once here: mouseExited restores these values, not any font or colour set on the
        // field later.
        final Font font = getFont();
        Map<TextAttribute, Object> fontAttributes = new HashMap<TextAttribute, Object>();
        fontAttributes.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
        linkFont = font.deriveFont(fontAttributes);

        final Color color = getForeground();
        linkColor = Color.BLUE;

        MouseInputAdapter listener = new MouseInputAdapter() {
            @Override
            public void mouseClicked(MouseEvent event) {
                // Without Ctrl a click behaves as in any text field. Text that is not a valid URI,
                // or that the desktop cannot browse, is only logged.
                if (event.isControlDown()) {
                    String uri = getText();
                    try {
                        Desktop.getDesktop().browse(new URI(uri));
                    } catch (Exception ex) {
                        logger.error("Error opening URI on desktop {}", uri);
                    }
                }
            }

            @Override
            public void mouseEntered(MouseEvent event) {
                setForeground(getLinkColor());
                if (event.isControlDown()) {
                    setFont(getLinkFont());
                    setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                }
            }

            @Override
            public void mouseExited(MouseEvent event) {
                setFont(font);
                setForeground(color);
                setCursor(Cursor.getDefaultCursor());
            }
        };

        addMouseListener(listener);

    }

}
