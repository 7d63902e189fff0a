/*
 * Stores a string-to-string map as one text value: an entry separator joins entries and a key
 * separator splits key from value. setMap writes the map out and clears the cached parse. getMap
 * parses lazily through doGetMap and keeps the result until setMap or resetCache runs. The
 * protected from and to hooks let subclasses convert keys and values in each direction; by default
 * reading trims both.
 */
package at.faw.alfresco.ezuno.application.config;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * A list of string values associated to string keys.
 * @see #getEntrySeparator()
 * @see #getKeySeparator()
 */
public class MapSetting extends Setting
{

    /**
     * The default key used for values without key.
     */
    public static String DEFAULT_KEY = "DEFAULT";

    private String entrySeparator = ",";

    /**
     * The default key separator is a single backslash character.
     */
    private String keySeparator = "\\";

    /**
     * Parsed map, or null when it must be rebuilt; Setting.setValue is final and does not clear
     * it, so a caller that changes the value another way must call resetCache.
     */
    private Map<String, String> cache;

    /**
     * Constructor
     */
    public MapSetting()
    {
        super(SettingType.TEXT);
    }

    public void setEntrySeparator(String entrySeparator)
    {
        this.entrySeparator = entrySeparator;
    }

    public String getEntrySeparator()
    {
        return entrySeparator;
    }

    public void setKeySeparator(String keySeparator)
    {
        this.keySeparator = keySeparator;
    }

    public String getKeySeparator()
    {
        return keySeparator;
    }

    /**
     * Example with the default separators: a map {a=1, b=2} is stored as a\1,b\2, with entries in
     * the given map's iteration order.
     */
    public void setMap(Map<String, String> map)
    {
        StringBuilder sb = new StringBuilder();
        Iterator<Map.Entry<String, String>> i = map.entrySet().iterator();

        while (i.hasNext())
        {
            Map.Entry<String, String> entry = i.next();

            // key + separator
            String key = fromMapKey(entry.getKey());
            // When fromMapKey returns null only the value is written, and doGetMap reads it back
            // under DEFAULT_KEY as long as the value holds no key separator.
            if (key != null)
            {
                sb.append(key);
                sb.append(getKeySeparator());
            }

            // value
            String value = fromMapValue(entry.getValue());
            sb.append(value);

            // separator + next
            if (i.hasNext())
            {
                sb.append(getEntrySeparator());
            }
        }

        setValue(sb.toString());
        // Clears the cache so the next getMap call parses the value that was just written.
        resetCache();
    }

    public Map<String, String> getMap()
    {
        // The cached map itself is handed to callers, so a change made to it shows in later getMap
        // calls until the cache is reset; a null value yields an immutable empty map.
        if (cache == null)
            cache = doGetMap();

        return cache;
    }

    protected Map<String, String> doGetMap()
    {
        String value = getValue();
        if (value == null)
            return Collections.emptyMap();

        HashMap<String, String> map = new HashMap<>();

        // split map entries
        String[] entries = StringUtils.split(value, getEntrySeparator());

        for (String entry : entries)
        {
            // split key and value
            String[] parts = StringUtils.splitPreserveAllTokens(entry, getKeySeparator());
            // An entry holding two or more key separators gives three or more parts and is
            // skipped; a trailing separator, as in a\, gives key a with an empty value.
            if (parts.length == 2)
                map.put(toMapKey(parts[0]), toMapValue(parts[1]));
            else if (parts.length == 1)
                map.put(DEFAULT_KEY, toMapValue(parts[0]));
        }

        return map;
    }

    public void resetCache()
    {
        cache = null;
    }

    protected String fromMapKey(String key)
    {
        // no conversion by default
        return key;
    }

    protected String fromMapValue(String value)
    {
        // no conversion by default
        return value;
    }

    /**
     * trimToEmpty also turns null into the empty string.
     */
    protected String toMapKey(String key)
    {
        // trim key by default
        return StringUtils.trimToEmpty(key);
    }

    protected String toMapValue(String value)
    {
        // trim value by default
        return StringUtils.trimToEmpty(value);
    }
}
