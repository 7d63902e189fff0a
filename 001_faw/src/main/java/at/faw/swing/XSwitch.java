/*
 * A check box drawn as an on/off switch using four icons from the application resource map, with
 * no border, margin or filled background, and a hand cursor only while it is enabled.
 */
package at.faw.swing;

import at.faw.application.Application;
import at.faw.application.ResourceMap;

import java.awt.Cursor;
import java.awt.Insets;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.SwingConstants;

public class XSwitch extends JCheckBox {
    private static final long serialVersionUID = 1L;

    public XSwitch() {
        this("");
    }

    public XSwitch(String title) {
        super(title);

        // Application.getInstance() must be set up before any switch is built, because the icons
        // are looked up here.
        ResourceMap map = Application.getInstance().getContext().getResourceMap();

        Icon onIcon = map.getIcon("xswitch-on.icon");
        Icon offIcon = map.getIcon("xswitch-off.icon");
        Icon onDisabledIcon = map.getIcon("xswitch-on-disabled.icon");
        Icon offDisabledIcon = map.getIcon("xswitch-off-disabled.icon");
        setIcon(offIcon);
        setSelectedIcon(onIcon);
        setDisabledIcon(offDisabledIcon);
        setDisabledSelectedIcon(onDisabledIcon);
        setOpaque(false);
        setBorderPainted(false);
        setBorder(null);
        setMargin(new Insets(0, 0, 0, 0));
        setContentAreaFilled(false);
        setHorizontalAlignment(SwingConstants.LEADING);

        // Called here as well as in setEnabled, so the cursor matches the initial enabled state.
        updateEnabled();
    }

    @Override
    public void setEnabled(boolean b) {
        super.setEnabled(b);
        updateEnabled();
    }

    protected void updateEnabled() {
        if (isEnabled()) {
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        } else {
            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }
    }

}
