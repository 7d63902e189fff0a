/*
 * Declares a setting whose value is typed as boolean through SettingType.BOOLEAN.
 */
package at.faw.alfresco.ezuno.application.config;

public class BooleanSetting extends Setting
{
    public BooleanSetting()
    {
        super(SettingType.BOOLEAN);
    }
}
