/*
 * Static helpers for building Swing menus, toolbars and actions. Buttons and actions are filled
 * from resource keys of the form baseName.Action.*, and baseName itself is the fallback label.
 * Menus and toolbars get invisible, named Placeholder separators. The insert methods locate a
 * placeholder with findPlaceHolder and put the new item at its index, just before it.
 * fireActionsChanged reads @Action annotations to fire change events for the properties they name,
 * and proxy makes a detached copy of an action's standard values.
 */
package at.faw.alfresco.ezuno.application.actions;

import at.faw.application.Action;
import at.faw.application.ResourceMap;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.lang.reflect.Method;
import java.util.Objects;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.ActionMap;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeanWrapper;
import org.springframework.beans.PropertyAccessorFactory;

public class ActionSupport {
	
	public static void fireActionsChanged(ActionComponent component) {
		Class<?> actionsClass = component.getClass();
		for (Method method : actionsClass.getMethods()) {
			Action action = method.getAnnotation(Action.class);
			if (action != null) {
				String property = action.enabledProperty();
				if (StringUtils.isNotBlank(property)) {
					component.firePropertyChange(property, null, null);
				}
				property = action.disabledProperty();
				if (StringUtils.isNotBlank(property)) {
					component.firePropertyChange(property, null, null);
				}
				property = action.selectedProperty();
				if (StringUtils.isNotBlank(property)) {
					// Spring throws if the component has no readable property of that name, which
					// stops the rest of the scan.
					BeanWrapper wrapper = PropertyAccessorFactory.forBeanPropertyAccess(component);
					Object value = wrapper.getPropertyValue(property);
					component.firePropertyChange(property, null, value);
				}
			}
		}
	}
	
	/**
	 * allKeys and get also resolve keys from the source's parent maps, so inherited actions are
	 * flattened into target. Existing entries in target with the same key are overwritten.
	 */
	public static void putAll(ActionMap source, ActionMap target) {
		for (Object key : source.allKeys()) {
			javax.swing.Action action = source.get(key);
			if (action != null) {
				target.put(key, action);
			}
		}
	}
	
	/**
	 * Each part is lower-cased, then capitalised, and appended to base, which is left unchanged.
	 * For example ("open", "NEW", "file") gives "openNewFile". A null parts array returns base
	 * alone.
	 */
	public static String createActionName(String base, String... parts) {
		StringBuilder sb = new StringBuilder();
		sb.append(base);
		if (parts != null) {
			for (String part : parts) {
				sb.append(StringUtils.capitalize(StringUtils.lowerCase(part)));
			}
		}
		return sb.toString();
	}

	/**
	 * Only a found text counts as a label here, so a button with an icon but no text still gets
	 * baseName as its text. The action command is always set, and is null when the map yields
	 * none. An empty tooltip is skipped.
	 */
	public static void configureButton(AbstractButton button, ResourceMap resourceMap, String baseName, Object... arguments) {
		boolean iconOrNameSpecified = false;
		
		String text = resourceMap.getString(baseName + ".Action.text", arguments);
		if (text != null) {
			button.setText(text);
			iconOrNameSpecified = true;
		}
		Integer mnemonic = resourceMap.getKeyCode(baseName + ".Action.mnemonic");
		if (mnemonic != null) {
			button.setMnemonic(mnemonic);
		}

		Integer index = resourceMap.getInteger(baseName + ".Action.displayedMnemonicIndex");
		if (index != null) {
			button.setDisplayedMnemonicIndex(index);
		}
		Icon icon = resourceMap.getIcon(baseName + ".Action.icon");
		if (icon != null) {
			button.setIcon(icon);
		}

		String shortDescription = resourceMap.getString(baseName + ".Action.shortDescription", arguments);
		if (shortDescription != null && !shortDescription.isEmpty()) {
			button.setToolTipText(shortDescription);
		}
		button.setActionCommand(resourceMap.getString(baseName + ".Action.command", arguments));

		if (!iconOrNameSpecified) {
			button.setText(baseName);
		}
	}

	/**
	 * Fills the action and returns the same object. The generic icon goes into both the small and
	 * the large slot first, so the later smallIcon and largeIcon keys each override one slot. Any
	 * text or icon suppresses the baseName fallback. Long description and command are always
	 * written, possibly as null.
	 */
	public static javax.swing.Action configureAction(javax.swing.Action action, ResourceMap resourceMap, String baseName,
			Object... arguments) {
		boolean iconOrNameSpecified = false;
		
		String text = resourceMap.getString(baseName + ".Action.text", arguments);
		if (text != null) {
			action.putValue(javax.swing.Action.NAME, text);
			iconOrNameSpecified = true;
		}

		Integer mnemonic = resourceMap.getKeyCode(baseName + ".Action.mnemonic");
		if (mnemonic != null) {
			action.putValue(javax.swing.Action.MNEMONIC_KEY, mnemonic);
		}

		Integer index = resourceMap.getInteger(baseName + ".Action.displayedMnemonicIndex");
		if (index != null) {
			action.putValue(javax.swing.Action.DISPLAYED_MNEMONIC_INDEX_KEY, index);
		}

		KeyStroke key = resourceMap.getKeyStroke(baseName + ".Action.accelerator");
		if (key != null) {
			action.putValue(javax.swing.Action.ACCELERATOR_KEY, key);
		}

		Icon icon = resourceMap.getIcon(baseName + ".Action.icon");
		if (icon != null) {
			action.putValue(javax.swing.Action.SMALL_ICON, icon);
			action.putValue(javax.swing.Action.LARGE_ICON_KEY, icon);
			iconOrNameSpecified = true;
		}
		
		Icon smallIcon = resourceMap.getIcon(baseName + ".Action.smallIcon");
		if (smallIcon != null) {
			action.putValue(javax.swing.Action.SMALL_ICON, smallIcon);
			iconOrNameSpecified = true;
		}
		
		Icon largeIcon = resourceMap.getIcon(baseName + ".Action.largeIcon");
		if (largeIcon != null) {
			action.putValue(javax.swing.Action.LARGE_ICON_KEY, largeIcon);
			iconOrNameSpecified = true;
		}

		String shortDescription = resourceMap.getString(baseName + ".Action.shortDescription", arguments);
		if (shortDescription != null && !shortDescription.isEmpty()) {
			action.putValue(javax.swing.Action.SHORT_DESCRIPTION, shortDescription);
		}

		action.putValue(javax.swing.Action.LONG_DESCRIPTION, resourceMap.getString(baseName + ".Action.longDescription", arguments));
		action.putValue(javax.swing.Action.ACTION_COMMAND_KEY, resourceMap.getString(baseName + ".Action.command", arguments));
		
		if (!iconOrNameSpecified) {
			action.putValue(javax.swing.Action.NAME, baseName);
		}

		return action;
	}
	
	/**
	 * Only Placeholder children are compared, by name with Objects.equals, so a null name matches
	 * a placeholder with no name. The first match wins, and -1 means none was found.
	 */
	public static int findPlaceHolder(Container container, String placeholderName) {
		for (int i = 0; i < container.getComponentCount(); i++) {
			Component component = container.getComponent(i);
			if (component instanceof Placeholder) {
				Placeholder placeholder = (Placeholder) component;
				if (Objects.equals(placeholderName, placeholder.getName())) {
					return i;
				}
			}
		}
		return -1;
	}
	
	/**
	 * Inserting at the placeholder's index moves the placeholder one step right. Items added by
	 * repeated calls therefore keep their call order, just before it. If the placeholder is
	 * missing, this method and the other insert methods do nothing.
	 */
	public static void insertComponentBefore(JPopupMenu menu, String placeholderName, Component component) {
		int i = findPlaceHolder(menu, placeholderName);
		if (i >= 0) {
			menu.insert(component, i);
		}
	}

	public static void insertSeparatorBefore(JPopupMenu menu, String placeholderName) {
		int i = findPlaceHolder(menu, placeholderName);
		if (i >= 0) {
			menu.add(new JPopupMenu.Separator(), i);
		}
	}
	
	public static void insertActionBefore(JPopupMenu menu, String placeholderName, javax.swing.Action action) {
		int i = findPlaceHolder(menu, placeholderName);
		if (i >= 0) {
			menu.insert(action, i);
		}
	}
	
	public static void insertActionBefore(JToolBar toolBar, String placeholderName, javax.swing.Action action) {
		int i = findPlaceHolder(toolBar, placeholderName);
		if (i >= 0) {
			// JToolBar.add(Action) only appends, so the button it builds for the action is removed
			// and re-added at the placeholder's index.
			JButton button = toolBar.add(action);
			toolBar.remove(button);
			toolBar.add(button, i);
		}
	}
	
	public static void insertSeparatorBefore(JToolBar toolBar, String placeholderName) {
		int i = findPlaceHolder(toolBar, placeholderName);
		if (i >= 0) {
			toolBar.add(new JToolBar.Separator(), i);
		}
	}
	
	/**
	 * Appends the marker at the end; the insert methods need it to be present before they are
	 * called.
	 */
	public static void addPlaceholder(JPopupMenu menu, String name) {
		menu.add(new Placeholder(name));
	}
	
	public static void addPlaceholder(JToolBar toolBar, String name) {
		toolBar.add(new Placeholder(name));
	}
	
	/**
	 * Hidden and disabled so it takes no space and cannot be used; its name is the lookup key.
	 */
	public static class Placeholder extends JSeparator {
		
		private static final long serialVersionUID = 1L;
		
		public Placeholder(String name) {
			setVisible(false);
			setEnabled(false);
			setName(name);
		}
	}
	
	/**
	 * The standard keys that proxy copies; any other value stored on the source action is not
	 * carried over.
	 */
	private static String[] ACTION_PROPS = {
			javax.swing.Action.ACCELERATOR_KEY,
			javax.swing.Action.ACTION_COMMAND_KEY,
			javax.swing.Action.DISPLAYED_MNEMONIC_INDEX_KEY,
			javax.swing.Action.LARGE_ICON_KEY,
			javax.swing.Action.LONG_DESCRIPTION,
			javax.swing.Action.MNEMONIC_KEY,
			javax.swing.Action.NAME,
			javax.swing.Action.SELECTED_KEY,
			javax.swing.Action.SHORT_DESCRIPTION,
			javax.swing.Action.SMALL_ICON
	};
	
	/**
	 * Returns a new action that forwards actionPerformed to the given one. It holds its own copy
	 * of the listed values and the enabled state, taken once, so later changes to the source are
	 * not reflected. Null gives null.
	 */
	public static javax.swing.Action proxy(javax.swing.Action action) {
		if (action == null) {
			return null;
		}
		javax.swing.Action proxy = new AbstractAction() {
			
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e) {
				action.actionPerformed(e);
			} 

		};
		for (String key : ACTION_PROPS) {
			proxy.putValue(key, action.getValue(key));
		}
		proxy.setEnabled(action.isEnabled());
		return proxy;
	}
}
