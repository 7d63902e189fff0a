/*
 * A FileFilter that rejects any file whose name fully matches a hidden-files regular expression
 * and accepts every other file.
 */
package at.faw.alfresco.ezuno.model.remote;

import java.io.File;
import java.io.FileFilter;
import java.util.regex.Pattern;

public class DefaultHiddenFilesFilter implements FileFilter {

    /**
     * matches() tests each alternative against the whole file name, so a name carrying an extra
     * prefix or suffix does not match.
     */
    private static final String DEFAULT_HIDDEN_FILES_PATTERN = ".DS_Store|Thumbs.db";
    private Pattern hiddenFilesPattern;

    public DefaultHiddenFilesFilter() {
        this.hiddenFilesPattern = Pattern.compile(DEFAULT_HIDDEN_FILES_PATTERN);
    }

    @Override
    public boolean accept(File file) {
        return !isHiddenFile(file);
    }

    protected boolean isHiddenFile(File file) {
        // A null file counts as not hidden, so accept returns true for it.
        if (file == null) {
            return false;
        }
        String name = file.getName();
        return getHiddenFilesPattern().matcher(name).matches();
    }

    /**
     * Replaces the default pattern; an invalid expression throws PatternSyntaxException before the
     * assignment, leaving the old pattern in place.
     */
    public void setHiddenFilesPattern(String hiddenFilesPattern) {
        this.hiddenFilesPattern = Pattern.compile(hiddenFilesPattern);
    }

    protected Pattern getHiddenFilesPattern() {
        return hiddenFilesPattern;
    }
}
