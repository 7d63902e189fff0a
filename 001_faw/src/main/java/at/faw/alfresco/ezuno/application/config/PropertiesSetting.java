/*
 * Keeps a working map of string properties in memory and stores it as a JSON object in the
 * setting's text value. The typed getters and setters only touch the in-memory map. update merges
 * the stored JSON into the map, reset replaces the map with the stored JSON, and commit writes the
 * whole map back as JSON. Edits therefore reach storage only through commit, and stored changes
 * reach the map only through update or reset.
 */
package at.faw.alfresco.ezuno.application.config;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;

/**
 * A map of properties stored as JSON.
 */
public class PropertiesSetting extends Setting
{
    private final static Logger logger = LoggerFactory.getLogger(PropertiesSetting.class);

    /**
     * Working copy, which starts empty and is not loaded at construction.
     */
    private Map<String, String> values = new HashMap<>();

    private ObjectMapper mapper = new ObjectMapper();

    public boolean contains(String key)
    {
        Assert.notNull(key, "Key cannot be null");
        return values.containsKey(key);
    }

    public int getInt(String key)
    {
        if (!contains(key))
            return 0;

        // A stored value that is not a decimal integer, or a key mapped to null, throws
        // NumberFormatException.
        return Integer.valueOf(internalGet(key));
    }

    public void setInt(String key, int value)
    {
        internalSet(key, Integer.toString(value));
    }

    public void setBoolean(String key, boolean value)
    {
        internalSet(key, Boolean.toString(value));
    }

    public boolean getBoolean(String key)
    {
        if (!contains(key))
            return false;

        // Any text other than "true" in any letter case reads as false.
        return Boolean.valueOf(internalGet(key));
    }

    public void setString(String key, String value)
    {
        internalSet(key, value);
    }

    public String getString(String key)
    {
        if (!contains(key))
            return "";

        String value = internalGet(key);
        // A key that is present but holds null also reads as empty.
        return (value == null) ? "" : value;
    }

    public long getLong(String key)
    {
        if (!contains(key))
            return 0;

        return Long.valueOf(internalGet(key));
    }

    public void setLong(String key, long value)
    {
        internalSet(key, Long.toString(value));
    }

    public double getDouble(String key)
    {
        if (!contains(key))
            return 0.;

        return Double.valueOf(internalGet(key));
    }

    public void setDouble(String key, double value)
    {
        internalSet(key, Double.toString(value));
    }

    protected void internalSet(String key, String value)
    {
        Assert.notNull(key, "Key cannot be null");
        values.put(key, value);
    }

    protected String internalGet(String key)
    {
        Assert.notNull(key, "Key cannot be null");
        return values.get(key);
    }

    public void reset()
    {
        // Replaces the map with the stored JSON; update merges into it instead.
        update(true);
    }

    public void update()
    {
        update(false);
    }

    @SuppressWarnings("unchecked")
    protected void update(boolean reset)
    {
        String value = getValue();
        try
        {
            // Both a null stored value and the JSON literal null give an empty map.
            Map<String, String> values = (value == null) ? null : mapper.readValue(value, Map.class);
            if (values == null)
                values = new HashMap<>();
            // Example: memory {a=1, b=2} and stored {"a":"3"}; update gives {a=3, b=2} and reset
            // gives {a=3}.
            if (reset)
                this.values = values;
            else
                this.values.putAll(values);
        }
        catch (IOException e)
        {
            // When parsing fails the working map is left as it was.
            logger.error("Error refreshing properties", e);
        }
    }

    public void commit()
    {
        try
        {
            // Writes the whole map, so {x=1} becomes {"x":"1"}; if serialization fails, the stored
            // value stays as it was.
            String value = mapper.writeValueAsString(values);
            setValue(value);
        }
        catch (JsonProcessingException e)
        {
            logger.error("Error applying properties", e);
        }
    }
}
