/*
 * Variant of BaseWindow with a single compact header: a toolbar holding only the extended-tools
 * popup button on the west, and the search component filling the rest. There are no login or page
 * buttons. The header has 10-pixel padding all round, and the search control is relaid so that its
 * first child moves to the east edge.
 */
package at.faw.alfresco.ezuno.application.ui.window;

import at.faw.alfresco.ezuno.application.ui.factories.ComponentFactory;
import at.faw.application.ResourceMap;
import at.faw.swing.XPopupMenuButton;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;

public class OutlookWindow extends BaseWindow {

	@Override
	protected void buildToolBar(JFrame frame) {
		ComponentFactory factory = ComponentFactory.getInstance();
		ResourceMap resourceMap = getResourceMap();

		JPopupMenu menu = createMainContextMenu();
		XPopupMenuButton toolsButton = new XPopupMenuButton(menu);
		toolsButton.setIcon(resourceMap.getIcon("extendedTools.Action.icon"));
		toolsButton.setToolTipText(resourceMap.getString("extendedTools.Action.shortDescription"));
		
		JToolBar toolBar = factory.createToolBar();
		toolBar.add(toolsButton);
		
		// A 5-pixel horizontal gap separates the tools button from the search field.
		JComponent headerControl = factory.createPanel(new BorderLayout(5, 0));
		headerControl.add(createSearchComponent(), BorderLayout.CENTER);
		headerControl.add(toolBar, BorderLayout.WEST);
		headerControl.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		frame.add(headerControl, BorderLayout.NORTH);
	}

	/**
	 * Toolbars get their own separator; any other container gets a vertical JSeparator added as an
	 * ordinary child.
	 */
	protected void addMenuSeparator(JComponent subMenu) {
		if (subMenu instanceof JToolBar) {
			JToolBar toolBar = (JToolBar) subMenu;
			toolBar.addSeparator();
		}
		else {
			subMenu.add(new JSeparator(SwingConstants.VERTICAL));
		}
	}
	
	@Override
	protected JComponent createSearchComponent() {
		JComponent component = super.createSearchComponent();
		// Drops the base class's right padding, since the header panel supplies its own border.
		component.setBorder(BorderFactory.createEmptyBorder());
		component.setLayout(new BorderLayout());
		
		// Swap starting button and text field
		Component child = component.getComponent(0);
		// After the first child is removed, the former second child moves to index 0, so the next
		// lines place the old first child east and the old second child in the centre. This needs
		// a control with at least two children.
		component.remove(child);
		component.add(child, BorderLayout.EAST);
		component.add(component.getComponent(0), BorderLayout.CENTER);
		return component;
	}
}
