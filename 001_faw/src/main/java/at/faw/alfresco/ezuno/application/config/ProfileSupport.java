package at.faw.alfresco.ezuno.application.config;

import org.apache.commons.lang3.StringUtils;

public class ProfileSupport
{
    public static final String SETTING_KEY_PREFIX = "setting.";

    /**
     * Return the profile specific key for this setting
     * @param profile profile key
     */
    public static String getPropertyKey(String profile, Setting setting)
    {
        String key = setting.getKey();
        if (StringUtils.isBlank(profile))
        {
            // root profile
            return key;
        }

        if (hasProfile(setting))
        {
            // the setting property key already has a profile
            return key;
        }

        // prefix property key
        return new StringBuilder(profile).append(".").append(key).toString();
    }

    /**
     * Check if the key of this setting has a profile specific prefix
     * @param setting
     * @return true if the setting key does not start with the setting key prefix
     */
    public static boolean hasProfile(Setting setting)
    {
        String key = setting.getKey();
        // Any key, including null, that does not start with "setting." counts as already having a
        // profile.
        return !hasProfile(null, key);
    }

    /**
     * Returns whether the setting key starts with the profile prefix,
     * or with the setting key prefix if the profile is blank.
     * @param profile
     * @param settingKey
     */
    public static boolean hasProfile(String profile, String settingKey)
    {
        // With profile "p" the prefix is "p.", so "p.x" matches but "px" does not.
        String prefix = StringUtils.isBlank(profile) ? SETTING_KEY_PREFIX : profile + '.';
        return StringUtils.startsWith(settingKey, prefix);
    }
}
