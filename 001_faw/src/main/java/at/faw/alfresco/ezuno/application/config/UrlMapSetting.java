package at.faw.alfresco.ezuno.application.config;

import at.faw.alfresco.ezuno.common.support.UrlSupport;

/**
 * Map setting whose URL entries are stored relative to a root URL setting and read back with the
 * root added.
 */
public class UrlMapSetting extends MapSetting {

	private UrlSetting root;

	public void setRoot(final UrlSetting root) {
		this.root = root;
		// Clears cached map values that were computed with the previous root.
		resetCache();
	}

	@Override
	protected String toMapValue(final String value) {
		final String url = super.toMapValue(value);
		return UrlSupport.addRoot(url, getRootValue());
	}

	@Override
	protected String fromMapValue(final String value) {
		final String url = super.fromMapValue(value);
		return UrlSupport.removeRoot(url, getRootValue());
	}

	protected String getRootValue() {
		// Uses the root's value without a profile; with no root set, null is passed to UrlSupport.
		return root == null ? null : root.getValue();
	}

}
