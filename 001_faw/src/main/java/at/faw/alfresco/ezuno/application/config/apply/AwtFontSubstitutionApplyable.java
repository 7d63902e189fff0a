/*
 * Implements apply with an empty body, so applying a setting here changes nothing.
 */
package at.faw.alfresco.ezuno.application.config.apply;

import at.faw.alfresco.ezuno.application.config.Setting;

public class AwtFontSubstitutionApplyable extends AbstractApplyable {

	@Override
	public void apply(Setting setting) {
	}
}
