/*
 * Reads the setting as a boolean and hands it to LoggingUtil.enableDebug, turning debug on or off.
 */
package at.faw.alfresco.ezuno.application.config.apply;

import at.faw.alfresco.ezuno.application.config.Setting;
import at.faw.alfresco.ezuno.common.support.LoggingUtil;

public class DebugApplyable extends AbstractApplyable {

	@Override
	public void apply(Setting setting) {
		boolean debug = setting.isTrue();
		LoggingUtil.enableDebug(debug);
	}
}
