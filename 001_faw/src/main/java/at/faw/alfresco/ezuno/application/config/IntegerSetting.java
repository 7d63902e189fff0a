/*
 * Declares a setting whose value is typed as integer through SettingType.INTEGER.
 */
package at.faw.alfresco.ezuno.application.config;

public class IntegerSetting extends Setting
{
    public IntegerSetting()
    {
        super(SettingType.INTEGER);
    }
}
