/*
 * Offers the constants of an enum class as the choices for a setting; the enum type has to be
 * supplied before those choices are read.
 */
package at.faw.alfresco.ezuno.application.config;

import at.faw.alfresco.ezuno.spring.annotation.Required;

public class EnumSetting extends Setting
{
    private Class<Enum<?>> enumType;

    public EnumSetting()
    {
        super(SettingType.ENUM);
    }

    @Required
    public void setEnumType(Class<Enum<?>> enumType)
    {
        this.enumType = enumType;
    }

    public Class<Enum<?>> getEnumType()
    {
        return enumType;
    }

    public Enum<?>[] getEnumValues()
    {
        // Throws NullPointerException when no enum type has been set.
        return getEnumType().getEnumConstants();
    }

}
