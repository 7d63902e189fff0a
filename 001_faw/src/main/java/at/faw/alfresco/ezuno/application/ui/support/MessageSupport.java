/*
 * Builds resource keys of the form base.suffix, with the suffix taken from a Type, and looks them
 * up in a ResourceMap. A base key can be given directly, taken from a MessageKeyAware object or
 * derived from an enum constant.
 */
package at.faw.alfresco.ezuno.application.ui.support;

import at.faw.application.ResourceMap;

import org.apache.commons.lang3.StringUtils;

public class MessageSupport {

	public static enum Type {
		TEXT,

		SHORT_DESCRIPTION,

		LONG_DESCRIPTION,

		ICON,

		SMALL_ICON,

		LARGE_ICON,

		COMMAND,

		MNEMONIC,

		DISPLAYED_MNEMONIC_INDEX,
	}

	public static interface MessageKeyAware {

		String getMessageKey();
	}

	public static String getText(ResourceMap resourceMap, String baseKey, Object... args){
		return getString(resourceMap, baseKey, Type.TEXT, args);
	}

	public static String getString(ResourceMap resourceMap, String baseKey, Type type, Object... args){
		String messageKey = toKey(baseKey, type);
		return resourceMap.getString(messageKey, args);
	}

	/**
	 * For Type.TEXT with type TEXT this gives type.TEXT.text: the declaring class's simple name
	 * uncapitalized, then the constant name, then the suffix.
	 */
	public static String toKey(Enum<?> value, Type type){
		StringBuilder sb = new StringBuilder();
		sb.append(StringUtils.uncapitalize(value.getDeclaringClass().getSimpleName()));
		sb.append(".");
		sb.append(value.name());
		return toKey(sb.toString(), type);
	}

	public static String toKey(MessageKeyAware messageAware, Type type){
		return toKey(messageAware.getMessageKey(), type);
	}

	/**
	 * A type with no suffix leaves the base key unchanged.
	 */
	public static String toKey(String baseKey, Type type){
		StringBuilder sb = new StringBuilder(baseKey);
		String subKey = toKey(type);
		if (subKey != null){
			sb.append(".");
			sb.append(subKey);
		}
		return sb.toString();
	}

	protected static String toKey(Type type){
		switch (type) {
		case TEXT: return "text";
		case COMMAND: return "command";
		// The suffix is displayMnemonicIndex, which drops the "ed" found in the constant's name.
		case DISPLAYED_MNEMONIC_INDEX: return "displayMnemonicIndex";
		case ICON: return "icon";
		case LARGE_ICON: return "largeIcon";
		case LONG_DESCRIPTION: return "longDescription";
		case MNEMONIC: return "mnemonic";
		case SHORT_DESCRIPTION: return "shortDescription";
		case SMALL_ICON: return "smallIcon";
		}
		return null;
	}
}
