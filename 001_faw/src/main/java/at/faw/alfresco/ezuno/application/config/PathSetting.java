package at.faw.alfresco.ezuno.application.config;

import at.faw.alfresco.ezuno.common.support.ObjectPath;

import org.apache.commons.lang3.StringUtils;

/**
 * Keeps paths below the root setting stored relative to it, and returns them absolute on read.
 */
public class PathSetting extends Setting
{
    /**
     * The root is read through its own getValue for the same profile, so its own adapter applies.
     */
    private PathSetting root;

    public PathSetting()
    {
        super(SettingType.TEXT); // can be local or remote, as in the end it's a string
        // this adapter ensures that we always read sanitized
        // paths but may have another root path which should be cut away
        setAdapter(new ValueAdapter()
        {

            @Override
            public String internalize(String profile, String value)
            {
                return removeRoot(profile, value);
            }

            @Override
            public String externalize(String profile, String value)
            {
                return addRoot(profile, value);
            }
        });
    }

    public void setRoot(PathSetting root)
    {
        this.root = root;
    }

    /**
     * Relative paths are resolved against the root of the same profile. Absolute paths come back
     * with backslashes turned into slashes.
     */
    protected String addRoot(String profile, String path)
    {
        path = sanitize(path);

        if (isRelative(path))
        {
            ObjectPath root = ObjectPath.trimToRoot(getRootValue(profile));
            root.append(path);
            return root.toPathString();
        }

        // nothing to do
        return path;
    }

    /**
     * Only a path that starts with "/" after sanitizing is compared with the root. Any other path
     * is stored as given.
     */
    protected String removeRoot(String profile, String path)
    {
        path = sanitize(path);

        if (!isRelative(path))
        {
            ObjectPath rel = ObjectPath.trimToRoot(path);
            ObjectPath root = ObjectPath.trimToRoot(getRootValue(profile));
            if (root.isRootOf(rel))
            {
                rel = rel.removeRoot(root);
                return makeRelative(rel.toPathString());
            }
        }

        // nothing to do
        return path;
    }

    protected String getRootValue(String profile)
    {
        return root == null ? null : root.getValue(profile);
    }

    protected boolean isRelative(String path)
    {
        // A null path counts as relative. Only a leading "/" marks a path as absolute, so "C:/x"
        // is relative.
        return !StringUtils.startsWith(path, "/");
    }

    /**
     * Turns each backslash into a slash, e.g. "a\b" becomes "a/b".
     */
    protected String sanitize(String path)
    {
        // ensure we have linux path format
        return StringUtils.replaceChars(path, "\\", "/");
    }

    protected String makeRelative(String path)
    {
        // ensure such path too is relative
        path = sanitize(path);
        // Removes only one leading slash, so "//x" becomes "/x".
        return StringUtils.removeStart(path, "/");
    }

}
