/*
 * Declares a setting whose value is typed as decimal through SettingType.DECIMAL.
 */
package at.faw.alfresco.ezuno.application.config;

public class DecimalSetting extends Setting
{
    public DecimalSetting()
    {
        super(SettingType.DECIMAL);
    }
}
