/*
 * Stores a list of strings as one text value joined by a configurable separator and splits it back
 * apart on read. setCollection replaces empty or null entries with a marker token before joining.
 * getCollection splits on the whole separator, keeps empty tokens and turns the marker back into
 * an empty string, so empty entries survive a round trip.
 */
package at.faw.alfresco.ezuno.application.config;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * A comma separated collection of values.
 */
public class CollectionSetting extends Setting
{
    /**
     * Marker written in place of null or empty entries; an entry whose real text equals this
     * marker also reads back as an empty string.
     */
    private static final String EMPTY_TOKEN = "#NULL";

    private String entrySeparator = ",";

    public CollectionSetting()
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

    /**
     * Example with separator ",": ["a", "", "b"] is stored as a,#NULL,b, and an empty collection
     * is stored as the empty string.
     */
    public void setCollection(Collection<String> values)
    {
        StringBuilder sb = new StringBuilder();

        // append values
        if (!values.isEmpty())
        {
            Iterator<String> iter = values.iterator();

            // handle first separately
            if (iter.hasNext())
                sb.append(internalize(iter.next()));

            // handle other values if any
            while (iter.hasNext())
            {
                sb.append(getEntrySeparator());
                sb.append(internalize(iter.next()));
            }
        }

        setValue(sb.toString());
    }

    public Collection<String> getCollection()
    {
        String value = getValue();
        if (value == null)
            return Collections.emptyList();

        // Splits on the separator as a whole rather than on its single characters and keeps
        // adjacent separators as tokens, matching the join in setCollection; an empty stored value
        // yields no tokens, so an empty collection round-trips to an empty list.
        String[] tokens = StringUtils.splitByWholeSeparatorPreserveAllTokens(value, getEntrySeparator());
        List<String> values = new ArrayList<String>(tokens.length);
        for (String token : tokens)
            values.add(externalize(token));

        return values;
    }

    protected String internalize(String value)
    {
        // convert empty values to the empty token
        if (StringUtils.isEmpty(value))
            return EMPTY_TOKEN;
        else 
            return value;
    }

    protected String externalize(String value)
    {
        // convert the empty token back to an empty string
        if (EMPTY_TOKEN.equals(value))
            return "";
        else 
            return value;
    }

    /**
     * Convenience method returning the collection as set
     */
    public Set<String> getSet()
    {
        // Drops duplicates but keeps the order in which entries first appear.
        return new LinkedHashSet<String>(getCollection());
    }
}
