/*
 * Reads the setting as a boolean and passes that one flag to SSLSupport's certificate-validation
 * and hostname-validation updates, so both follow the same setting.
 */
package at.faw.alfresco.ezuno.application.config.apply;

import at.faw.alfresco.ezuno.application.config.Setting;
import at.faw.alfresco.ezuno.security.ssl.SSLSupport;

public class CertificateValidationApplyable extends AbstractApplyable {

	@Override
	public void apply(Setting setting) {
		boolean validate = setting.isTrue();
		SSLSupport.updateCertificateValidation(validate);
		SSLSupport.updateHostnameValidation(validate);
	}
}
