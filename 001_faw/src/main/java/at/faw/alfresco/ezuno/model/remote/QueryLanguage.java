package at.faw.alfresco.ezuno.model.remote;

import org.apache.commons.lang3.StringUtils;

/**
 * Supported languages.
 */
public enum QueryLanguage 
{
    /** CMIS Query Language. */
    CMIS, 
    /** Alfresco Full Text Search Query Language. */
    FTS;

    /** Lookup language from a string.
     * 
     * @param language language to lookup.
     * @param fallback fallback if no matching literal is known.
     * @return language instance.
     */
    public static QueryLanguage lookup(String language, QueryLanguage fallback)
    {
        // Trims and uppercases, so " fts " resolves to FTS. Null or blank input returns the
        // fallback.
        language = StringUtils.upperCase(StringUtils.trimToNull(language));
        
        if(language != null)
        {
            // valueOf throws for names that are not literals; any such failure also yields the
            // fallback.
            try 
            {
                return valueOf(language);
            }
            catch(Throwable e)
            {
                return fallback;
            }
        }

        return fallback;
    }
}
