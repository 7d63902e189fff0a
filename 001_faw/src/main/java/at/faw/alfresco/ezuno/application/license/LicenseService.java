/*
 * Contract for reading license state, uploading a license file with progress reporting, and
 * requesting and checking activation.
 */
package at.faw.alfresco.ezuno.application.license;

import at.faw.alfresco.ezuno.application.actions.ProgressMonitor;

import java.io.File;

public interface LicenseService
{
    LicenseInfo getLicenseInfo();
    void uploadLicense(File file, ProgressMonitor progressMonitor);
    boolean isActivated();
    void requestActivation();
    boolean isActivationRequested();
}
