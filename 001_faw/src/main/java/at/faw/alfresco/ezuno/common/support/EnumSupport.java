/*
 * Resolves an enum constant by its exact name, falling back to the default for a null type, a
 * blank name or no matching constant.
 */
package at.faw.alfresco.ezuno.common.support;

import org.apache.commons.lang3.StringUtils;

public class EnumSupport {

	public static <T extends Enum<T>> T getEnum(Class<T> enumType, String name, T defaultValue) {

		if ((enumType != null) && !StringUtils.isBlank(name)) {
			try {
				return Enum.valueOf(enumType, name);
			}
			catch (Exception e) {
				// ignore
			}
		}

		return defaultValue;
	}
}
