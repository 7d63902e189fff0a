/*
 * Declares a setting whose value is a local path through SettingType.LOCALPATH.
 */
package at.faw.alfresco.ezuno.application.config;

public class LocalPathSetting extends Setting
{
    public LocalPathSetting()
    {
        super(SettingType.LOCALPATH);
    }
}
