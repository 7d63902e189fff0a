/*
 * Identifies this machine by volume serial number, falling back to host name when the first yields
 * null.
 */
package at.faw.alfresco.ezuno.application.license;

import com.license4j.HardwareID;

public class Hardware
{
    public static String getId()
    {
        String hardwareId = HardwareID.getHardwareIDFromVolumeSerialNumber();
        if (hardwareId == null)
        {
            hardwareId = HardwareID.getHardwareIDFromHostName();
        }
        return hardwareId;
    }
}
