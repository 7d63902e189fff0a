/*
 * Contract for discovering setting values for the current or a named profile, reporting a
 * ValidationResult.
 */
package at.faw.alfresco.ezuno.application.config.discover;

import at.faw.alfresco.ezuno.application.ui.validation.ValidationResult;

public interface SettingDiscoverer {
	
	ValidationResult discover();
	
	ValidationResult discover(String profile);
}
