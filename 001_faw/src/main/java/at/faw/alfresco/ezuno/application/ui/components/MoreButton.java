/*
 * Adds an overflow toggle button beside a toolbar; clicking it lists in a popup the toolbar
 * actions cut off at the right edge. wrapToolBar puts the toolbar in the center of a panel and the
 * button, inside its own small toolbar, on the east side. On each resize of the container, the
 * button shows only when the toolbar's last component no longer fits in the visible width. Each
 * click builds a fresh popup from the currently hidden components, and the button is deselected
 * when the popup closes.
 */
package at.faw.alfresco.ezuno.application.ui.components;

import at.faw.alfresco.ezuno.application.BaseApplication;
import at.faw.alfresco.ezuno.application.ui.factories.ComponentFactory;
import at.faw.application.ResourceMap;
import at.faw.swing.XPopupMenu;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class MoreButton extends JToggleButton implements ActionListener {

	private static final long serialVersionUID = 1L;

	private JComponent toolBar;

	private Component toolBarContainer;

	private boolean leftToRight;

	private MoreButton(Icon icon, String toolTipText, Component toolBarContainer, JComponent toolBar) {
		super(icon);
		setToolTipText(toolTipText);
		this.toolBarContainer = toolBarContainer;
		this.toolBar = toolBar;
		setVisible(false);
		addActionListener(this);
		setFocusPainted(false);
		// Only the last component is tested: if its right edge fits, the components before it in
		// the row fit as well.
		this.toolBarContainer.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				int index = toolBar.getComponentCount() - 1;
				boolean visible = isVisible(toolBar.getComponent(index), null);
				setVisible(!visible);
			}

		});
	}

	public boolean isLeftToRight() {
		return leftToRight;
	}

	/**
	 * A component fits when its right edge (x + width) is within the area's width. Example: x=300
	 * and width 24 in a visible width of 310 gives 324 > 310, so it counts as hidden.
	 */
	private boolean isVisible(Component comp, Rectangle rect) {
		if (rect == null) {
			rect = toolBar.getVisibleRect();
		}
		return comp.getLocation().x + comp.getWidth() <= rect.getWidth();
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		JPopupMenu popup = new XPopupMenu();
		addHiddenComponents(popup, toolBar, toolBar.getVisibleRect());
		popup.addPopupMenuListener(new PopupMenuListener() {
			@Override
			public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
			}

			@Override
			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
				// Resets the toggle whenever the popup closes, including when it is cancelled.
				setSelected(false);
			}

			@Override
			public void popupMenuCanceled(PopupMenuEvent e) {
			}
		});
		// Opens the popup directly below the button.
		popup.show(this, 0, getHeight());
	}

	/**
	 * Recurses into nested toolbars using their own visible rectangle. Hidden buttons add their
	 * Action, and buttons without one are skipped; separators become menu separators. Components
	 * made invisible with setVisible(false) are left out.
	 */
	protected void addHiddenComponents(JPopupMenu popup, JComponent parent, Rectangle area) {
		Component[] children = parent.getComponents();
		for (int i = 0; i < children.length; i++) {
			Component child = children[i];
			if (!isVisible(child, area) && child.isVisible()) {
				if (child instanceof JToolBar) {
					addHiddenComponents(popup, (JComponent) child, ((JToolBar) child).getVisibleRect());
				} else if (child instanceof AbstractButton) {
					AbstractButton button = (AbstractButton) child;
					if (button.getAction() != null) {
						popup.add(button.getAction());
					}
				} else if (child instanceof JSeparator) {
					popup.addSeparator();
				}
			}
		}
	}

	public static Component wrapToolBar(Component toolBarContainer, JComponent toolBar) {
		// Icon and tooltip come from the application's resource map.
		ResourceMap resourceMap = BaseApplication.getInstance().getResourceMap();
		Icon icon = resourceMap.getIcon("extendedTools.Action.icon");
		String toolTipText = resourceMap.getString("extendedTools.Action.shortDescription");
		return wrapToolBar(icon, toolTipText, toolBarContainer, toolBar);
	}

	public static Component wrapToolBar(Icon icon, String toolTipText, Component toolBarContainer,
			JComponent toolBar) {
		ComponentFactory factory = ComponentFactory.getInstance();
		JToolBar moreToolbar = factory.createToolBar();
		moreToolbar.add(new MoreButton(icon, toolTipText, toolBarContainer, toolBar));
		JPanel panel = factory.createPanel(new BorderLayout());
		panel.add(toolBar, BorderLayout.CENTER);
		panel.add(moreToolbar, BorderLayout.EAST);
		return panel;
	}
}
