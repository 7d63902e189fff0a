/*
 * Resolves enum labels and icons from a resource map using keys built by MessageSupport,
 * remembering each key's result, including missing ones. The label type, icon type and size
 * arguments are ignored.
 */
package at.faw.alfresco.ezuno.application.ui.provider;

import at.faw.alfresco.ezuno.application.ui.support.MessageSupport;
import at.faw.application.ResourceMap;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.swing.Icon;

public class EnumLabelProvider<E extends Enum<?>> extends AbstractConfigurableLabelProvider<E> {

	/**
	 * An empty Optional records a key with no resource, so the resource map is not asked for it
	 * again.
	 */
	private Map<String, Optional<String>> labelCache;
	private Map<String, Optional<Icon>> iconCache;
	private ResourceMap resourceMap;

	public EnumLabelProvider(ResourceMap resourceMap) {
		labelCache = new HashMap<>();
		iconCache = new HashMap<>();
		this.resourceMap = resourceMap;
	}

	@Override
	public String getLabel(E value) {
		String key = MessageSupport.toKey(value, MessageSupport.Type.TEXT);
		Optional<String> label = labelCache.computeIfAbsent(key, k -> {
			String nullable = resourceMap.getString(k);
			return Optional.ofNullable(nullable);
		});
		return label.isPresent() ? label.get() : null;
	}

	@Override
	public Icon getIcon(E value) {
		String key = MessageSupport.toKey(value, MessageSupport.Type.ICON);
		Optional<Icon> icon = iconCache.computeIfAbsent(key, k -> {
			Icon nullable = resourceMap.getIcon(k);
			return Optional.ofNullable(nullable);
		});
		return icon.isPresent() ? icon.get() : null;
	}

	@Override
	public String getLabel(E value, LabelType type) {
		return getLabel(value);
	}

	@Override
	public Icon getIcon(E value, IconType type, int size) {
		return getIcon(value);
	}

}
