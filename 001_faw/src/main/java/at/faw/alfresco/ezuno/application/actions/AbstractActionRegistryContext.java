/*
 * Decides whether an action is visible and enabled for a given element, using rules parsed from a
 * comma-separated configuration string. setConfiguration hands the string to doInstall, which
 * builds one ActionRegistryEntry per action key, each holding a status and an optional set of file
 * extensions. isEnabled and isVisible then look up the entry for the action's key and compare its
 * extensions with the element's extension. Subclasses supply the three conversions: action to key,
 * configured description to key, and element to extension.
 */
package at.faw.alfresco.ezuno.application.actions;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractActionRegistryContext<T, E> implements ActionContext<T, E> {

	private static Logger logger = LoggerFactory.getLogger(AbstractActionRegistryContext.class);

	public void setEnabledByDefault(boolean enabledByDefault) {
		this.enabledByDefault = enabledByDefault;
	}

	public boolean isEnabledByDefault() {
		return enabledByDefault;
	}

	public void setVisibleByDefault(boolean visibleByDefault) {
		this.visibleByDefault = visibleByDefault;
	}

	public boolean isVisibleByDefault() {
		return visibleByDefault;
	}

	@Override
	public boolean isDisabled(T action, E element) {
		return !isEnabled(action, element);
	}

	/**
	 * @see at.faw.alfresco.ezuno.application.actions.ActionContext#isEnabled(java.lang.Object,
	 *      java.lang.Object)
	 */
	@Override
	public boolean isEnabled(T action, E element) {
		// With no rules installed, every action is enabled, whatever enabledByDefault says.
		if (registry.isEmpty()) {
			return true;
		}

		final String key = actionToKey(action);
		if (!registry.containsKey(key)) {
			return isEnabledByDefault();
		}

		final ActionRegistryEntry registryEntry = registry.get(key);
		if (registryEntry == null) {
			return isEnabledByDefault();
		}

		// With no extensions, only an ENABLED entry counts as enabled, so a hidden entry is also
		// disabled.
		if (!registryEntry.hasExtensions()) {
			return registryEntry.getStatus() == Status.ENABLED;
		}

		if (element != null) {
			final String extension = elementToExtension(element);
			if (extension != null && registryEntry.containsExtension(extension)) {
				return registryEntry.getStatus() == Status.ENABLED;
			}
		}

		// An extension list inverts the status for unlisted extensions. For "open{!pdf;doc}", a
		// pdf element is disabled and a txt element is enabled; "open{=pdf}" enables open for pdf
		// only.
		return registryEntry.getStatus() != Status.ENABLED;
	}

	/**
	 * Both the stored string and the installed entries come from this call; install logs parse
	 * errors instead of throwing.
	 */
	public void setConfiguration(String configuration) {
		this.configuration = configuration;

		install(configuration);
	}

	public String getConfiguration() {
		return configuration;
	}

	protected void install(String configuration) {
		try {
			doInstall(configuration);

		} catch (final Exception e) {
			logger.error("Invalid configuration for action registry", e);
		}
	}

	protected abstract String actionToKey(T action);

	protected abstract String actionDescriptionToKey(final String actionDescription);

	protected abstract String elementToExtension(final E element);

	protected void doInstall(String configuration) {
		if (StringUtils.isBlank(configuration)) {
			return;
		}

		// Entries are separated by commas, so extensions inside braces use semicolons instead,
		// e.g. "open{!pdf;doc},print".
		final String[] entries = StringUtils.split(configuration, ",");
		for (String entry : entries) {
			if (StringUtils.isNotBlank(entry)) {
				entry = entry.trim();

				// Without a "{", the whole trimmed entry is the action description and
				// substringBetween yields null, which gives an ENABLED entry with no extensions.
				final String actionDescription = StringUtils.substringBefore(entry, "{");
				final String key = actionDescriptionToKey(actionDescription);

				String extensionConfiguration = StringUtils.substringBetween(entry, "{", "}");
				Status status = Status.ENABLED;
				// A leading "=" means enabled, "!" disabled and "-" hidden; with no prefix the
				// entry stays ENABLED.
				if (StringUtils.startsWith(extensionConfiguration, "=")) {
					extensionConfiguration = StringUtils.removeStart(extensionConfiguration, "=");
				} else if (StringUtils.startsWith(extensionConfiguration, "!")) {
					status = Status.DISABLED;
					extensionConfiguration = StringUtils.removeStart(extensionConfiguration, "!");
				} else if (StringUtils.startsWith(extensionConfiguration, "-")) {
					status = Status.HIDDED;
					extensionConfiguration = StringUtils.removeStart(extensionConfiguration, "-");
				}
				final String[] extensions = StringUtils.split(extensionConfiguration, ";");

				final ActionRegistryEntry registryEntry = new ActionRegistryEntry(status);
				if (ArrayUtils.isNotEmpty(extensions)) {
					for (String extension : extensions) {
						registryEntry.addExtension(extension);
					}
				}
				// A later entry with the same key replaces the earlier one.
				registry.put(key, registryEntry);
			}
		}
	}

	/**
	 * HIDDED implies disabled as well, because isEnabled only tests for ENABLED.
	 */
	private enum Status {
		HIDDED, ENABLED, DISABLED;
	}

	private static class ActionRegistryEntry {
		private Status status;

		private Set<String> extensions = new HashSet<>();

		public ActionRegistryEntry(Status status) {
			this.status = status;
		}

		public Status getStatus() {
			return status;
		}

		public boolean hasExtensions() {
			return !extensions.isEmpty();
		}

		public boolean containsExtension(String extension) {
			if (StringUtils.isBlank(extension) || extension.isEmpty()) {
				return false;
			}

			// The extension is normalised the same way as stored ones, so ".PDF" matches a
			// configured "pdf".
			extension = prepareExtension(extension);
			return extensions.contains(extension);
		}

		public void addExtension(String extension) {
			if (StringUtils.isBlank(extension)) {
				return;
			}

			extension = prepareExtension(extension);
			extensions.add(extension);
		}

		/**
		 * Trims, lowercases and strips one leading dot.
		 */
		private String prepareExtension(String extension) {
			extension = extension.trim().toLowerCase();
			if (extension.startsWith(".")) {
				extension = StringUtils.removeStart(extension, ".");
			}
			return extension;
		}
	}

	/**
	 * @see at.faw.alfresco.ezuno.application.actions.ActionContext#isVisible(java.lang.Object,
	 *      java.lang.Object)
	 */
	@Override
	public boolean isVisible(T action, E element) {
		if (registry.isEmpty()) {
			return true;
		}

		final String key = actionToKey(action);
		if (!registry.containsKey(key)) {
			return isVisibleByDefault();
		}

		final ActionRegistryEntry registryEntry = registry.get(key);
		if (registryEntry == null) {
			return isVisibleByDefault();
		}

		// Only a HIDDED entry can hide an action; DISABLED actions stay visible.
		if (registryEntry.getStatus() != Status.HIDDED) {
			return true;
		}

		// A hidden entry without extensions hides the action for every element.
		if (!registryEntry.hasExtensions()) {
			return false;
		}

		// The element is passed here without a null check, unlike in isEnabled; it is hidden only
		// when its extension is listed.
		final String extension = elementToExtension(element);
		if (extension != null && registryEntry.containsExtension(extension)) {
			return false;
		}

		return true;
	}

	protected Map<String, ActionRegistryEntry> getRegistry() {
		return this.registry;
	}

	/**
	 * Keyed by the strings from actionDescriptionToKey, which actionToKey must reproduce for
	 * lookups to match.
	 */
	private Map<String, ActionRegistryEntry> registry = new LinkedHashMap<>();

	private String configuration;

	private boolean enabledByDefault = true;

	private boolean visibleByDefault = true;

}
