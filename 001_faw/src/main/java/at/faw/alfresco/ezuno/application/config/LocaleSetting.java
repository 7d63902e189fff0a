/*
 * Declares a setting whose value is a locale. A static helper lists the runtime's available
 * locales, sorted by display name, for selection.
 */
package at.faw.alfresco.ezuno.application.config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.ObjectUtils;

public class LocaleSetting extends Setting
{
    /**
     * Only stored and returned here; no code in this class reads it.
     */
    private boolean updateDefaultLocale;

    public LocaleSetting()
    {
        super(SettingType.LOCALE);
    }

    public void setUpdateDefaultLocale(boolean updateDefaultLocale)
    {
        this.updateDefaultLocale = updateDefaultLocale;
    }

    public boolean isUpdateDefaultLocale()
    {
        return updateDefaultLocale;
    }

    public static List<Locale> getLocaleList()
    {
        // Copies the array into an ArrayList so it can be sorted; each call builds a new list.
        List<Locale> list = new ArrayList<>(Arrays.asList(Locale.getAvailableLocales()));
        Collections.sort(list, COMPARATOR);
        return list;
    }

    private static Comparator<Locale> COMPARATOR = new Comparator<Locale>()
    {

        @Override
        public int compare(Locale o1, Locale o2)
        {
            // A null locale sorts after every non-null locale.
            if (o1 == null)
                return 1;
            if (o2 == null)
                return -1;
            // Compares display names in the current default locale; passing false orders a null
            // name before any non-null name.
            return ObjectUtils.compare(o1.getDisplayName(), o2.getDisplayName(), false);
        }
    };

}
