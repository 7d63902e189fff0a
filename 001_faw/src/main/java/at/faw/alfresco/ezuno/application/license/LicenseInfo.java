/*
 * Wraps a license status and, optionally, a license, and answers validity and feature queries;
 * without a license, feature lookups return an empty map or false.
 */
package at.faw.alfresco.ezuno.application.license;

import com.license4j.License;
import com.license4j.LicenseText;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

@SuppressWarnings({"unchecked", "rawtypes"})
public class LicenseInfo
{
    private LicenseStatus licenseStatus;
    private License license;

    public LicenseInfo(final LicenseStatus licenseStatus)
    {
        this.licenseStatus = licenseStatus;
    }

    public LicenseInfo(final LicenseStatus licenseStatus, final License license)
    {
        this.licenseStatus = licenseStatus;
        this.license = license;
    }

    public LicenseStatus getLicenseStatus()
    {
        return licenseStatus;
    }

    public License getLicense()
    {
        return license;
    }

    public LicenseText getLicenseText()
    {
        return (license == null) ? null : license.getLicenseText();
    }

    // Signed features are copied first and unsigned ones are put over them, so an unsigned entry
    // with the same key replaces the signed value.
    public Map getFeatures()
    {
        Map features = getSignedFeatures();
        LicenseText licenseText = getLicenseText();
        if (licenseText != null)
        {
            features.putAll(licenseText.getCustomUnsignedFeatures());
        }
        return features;
    }

    public Map getSignedFeatures()
    {
        // A new map on each call, so getFeatures and other callers can add to it without changing
        // the license's own maps.
        Map features = new HashMap<>();
        LicenseText licenseText = getLicenseText();
        if (licenseText != null)
        {
            features.putAll(licenseText.getCustomSignedFeatures());
        }
        return features;
    }

    public boolean isFeatureEnabled(String feature)
    {
        LicenseText licenseText = getLicenseText();
        if (licenseText != null)
        {
        	// Dots become underscores before lookup, so a.b checks the signed feature a_b; only
        	// signed features count, and any value other than true, ignoring case, gives false.
        	feature = StringUtils.replace( feature, ".", "_" );
            return Boolean.valueOf(licenseText.getCustomSignedFeature(feature));
        }
        return false;
    }

    public boolean isValid()
    {
        return licenseStatus == LicenseStatus.VALID;
    }

    public boolean isPending()
    {
        return licenseStatus == LicenseStatus.PENDING;
    }

}
