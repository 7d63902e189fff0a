package at.faw.alfresco.ezuno.application.config;

/**
 * A list of boolean values associated to string keys.
 */
public class BooleanMapSetting extends MapSetting
{

    public BooleanMapSetting()
    {
        // Entries are written as key=value, e.g. "a=true,b=false".
        setKeySeparator("=");
    }

    public boolean isTrue(String key)
    {
        // A missing key, or any value other than "true" in any case, reads as false.
        return Boolean.valueOf(getMap().get(key));
    }

    public boolean isFalse(String key)
    {
        return !isTrue(key);
    }

}
