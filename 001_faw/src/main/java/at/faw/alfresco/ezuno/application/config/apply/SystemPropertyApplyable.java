/*
 * Copies a setting's string value into the JVM system property whose name is given at
 * construction, and logs the pair at debug level.
 */
package at.faw.alfresco.ezuno.application.config.apply;

import at.faw.alfresco.ezuno.application.config.Setting;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SystemPropertyApplyable extends AbstractApplyable {

	private String property;

	public SystemPropertyApplyable(String property) {
		this.property = property;
	}

	@Override
	public void apply(Setting setting) {
		String value = setting.getValue();
		// System.setProperty throws NullPointerException for a null value and
		// IllegalArgumentException for an empty property name.
		System.setProperty(property, value);
		if (logger.isDebugEnabled()) {
			logger.debug("Applied setting {}={}", property, value);
		}
	}

	private static Logger logger = LoggerFactory.getLogger(SystemPropertyApplyable.class);
}
