/*
 * Holds one string setting value together with an optional default and a status. Both the value
 * and the default have ${name} placeholders resolved against system properties when they are
 * stored. The default sits in a ValueHolder created on the first setDefaultValue, so hasDefault
 * can tell 'never set' apart from 'set to null'. isDirty compares the current value with the
 * default, and resetToDefault copies the default back. Status starts as PERSISTENT and is only
 * stored and returned here.
 */
package at.faw.alfresco.ezuno.application.config.value;

import org.apache.commons.lang3.ObjectUtils;
import org.springframework.beans.BeansException;
import org.springframework.util.PropertyPlaceholderHelper;
import org.springframework.util.StringValueResolver;

public class ValueImpl extends AbstractValue {

	private String value;
	
	private ValueHolder defaultValue;
	private ValueStatus status = ValueStatus.PERSISTENT;
	/**
	 * Starts as the shared system-property resolver; setting null turns resolution off (see
	 * resolve).
	 */
	private StringValueResolver valueResolver = DEFAULT_VALUE_RESOLVER;
	
	public void setValueResolver(StringValueResolver valueResolver) {
		this.valueResolver = valueResolver;
	}
	
	public StringValueResolver getValueResolver() {
		return valueResolver;
	}

	@Override
	public String getValue() {
		return value;
	}

	@Override
	public ValueImpl setValue(String value) {
		// The resolved text is stored. With property app.dir set to 'd', '${app.dir}/x' becomes
		// 'd/x'; with app.dir unset, '${app.dir:tmp}/x' becomes 'tmp/x'.
		this.value = resolve(value);
		return this;
	}

	/**
	 * Revert value to default value
	 */
	@Override
	public ValueImpl resetToDefault() {
		// The stored default is resolved again here, so a placeholder left unresolved when the
		// default was set is replaced if its property exists now.
		setValue(getDefaultValue());
		return this;
	}

	/**
	 * The default value is resolved once when it is set and keeps that
	 * resolved value afterwards.
	 */
	protected void setDefaultValue(String defaultValue) {
		// Created on first use, so hasDefault stays false until a default is set, even if that
		// default is null.
		if (this.defaultValue == null) {
			this.defaultValue = new ValueHolder();
		}
		this.defaultValue.setValue(resolve(defaultValue));
	}

	protected String getDefaultValue() {
		return defaultValue == null ? null : defaultValue.getValue();
	}

	@Override
	public ValueImpl setAsDefault() {
		// Captures the current, already resolved value, so isDirty is false until the value
		// changes again.
		setDefaultValue(getValue());
		return this;
	}
	
	@Override
	public boolean isDirty() {
		// Null-aware comparison: a null value with a null or absent default is not dirty.
		return ObjectUtils.notEqual(getValue(), getDefaultValue());
	}
	
	@Override
	public boolean hasDefault() {
		return defaultValue != null;
	}
	
	@Override
	public ValueStatus getStatus() {
		return status;
	}
	
	@Override
	public ValueImpl setStatus(ValueStatus status) {
		this.status = status;
		return this;
	}
	
	protected String resolve(String value) {
		StringValueResolver resolver = getValueResolver();
		// A null resolver leaves the text untouched.
		return resolver == null ? value : resolver.resolveStringValue(value);
	}

	@Override
	public String toString() {
		return getValue();
	}

	/**
	 * Wrapper that lets a null default be told apart from having no default at all.
	 */
	protected class ValueHolder {
		private String value;
	
		public String getValue() {
			return value;
		}
	
		public void setValue(String value) {
			this.value = value;
		}
	}

	protected static class ValuePlaceholderResolver implements StringValueResolver {

		/**
		 * Uses '${' and '}' as delimiters and ':' before an inline default; true leaves
		 * unresolvable placeholders as written instead of throwing.
		 */
		private final PropertyPlaceholderHelper helper = new PropertyPlaceholderHelper("${", "}", ":", true);
		private final PropertyPlaceholderHelper.PlaceholderResolver resolver = new SystemPropertyResolver();

		public ValuePlaceholderResolver() {
		}
	
		/**
		 * Replaces <code>${...}</code> placeholders with system properties;
		 * unresolvable placeholders are left as they are.
		 */
		@Override
		public String resolveStringValue(String value) throws BeansException {
			return value == null ? null : helper.replacePlaceholders(value, resolver);
		}
	}

	protected static class SystemPropertyResolver implements PropertyPlaceholderHelper.PlaceholderResolver {

		@Override
		public String resolvePlaceholder(String placeholderName) {
			try {
				// An empty name or a denied security check throws here; either case counts as
				// unresolvable.
				return System.getProperty(placeholderName);
			}
			catch(Exception ex) {
				return null;
			}
		}
	}

	/**
	 * One instance, shared by every ValueImpl that keeps the default resolver.
	 */
	private static final StringValueResolver DEFAULT_VALUE_RESOLVER = new ValuePlaceholderResolver();
}
