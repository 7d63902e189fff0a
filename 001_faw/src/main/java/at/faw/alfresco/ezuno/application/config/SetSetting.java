/*
 * Stores a set of unique strings as one separator-joined text value. getAll parses it lazily into
 * a cached hash set, and setAll clears that cache.
 */
package at.faw.alfresco.ezuno.application.config;

import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * A list of unique string values.
 * @see #getEntrySeparator()
 */
public class SetSetting extends Setting
{
    private String entrySeparator = ",";

    /**
     * Parsed set, or null when it must be rebuilt; a value written through setValue directly needs
     * a resetCache call afterwards.
     */
    private Set<String> cache;

    public SetSetting()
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

    public void setAll(Set<String> values)
    {
        // The join follows the given set's iteration order; a null set makes StringUtils.join
        // return null.
        setValue(StringUtils.join(values, getEntrySeparator()));
        resetCache();
    }

    public Set<String> getAll()
    {
        if (cache == null)
            cache = doGetAll();

        return cache;
    }

    protected Set<String> doGetAll()
    {
        String value = getValue();
        if (value == null)
            return Collections.emptySet();

        // Splits on each character of the separator and drops empty tokens, so a,,b gives {a, b};
        // the hash set keeps no order.
        String[] values = StringUtils.split(value, getEntrySeparator());
        return Sets.newHashSet(values);
    }

    public void resetCache()
    {
        cache = null;
    }
}
