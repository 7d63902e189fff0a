/*
 * Supplies file and folder icons, either from the operating system or from classpath images whose
 * paths come from a resource map. Bundled icons are looked up by a type key: "folder", the
 * lower-case file extension, or "file". Each key is resolved once, falling back from the extension
 * to the MIME primary type and then to the generic file icon. Results, misses included, stay in an
 * unbounded cache.
 */
package at.faw.application;

import at.faw.alfresco.ezuno.common.support.MimeTypeSupport;

import com.google.common.base.Optional;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.io.File;
import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.util.MimeType;

public class FileView {

    private static final String FOLDER = "folder";
    private static final String FILE = "file";

    /**
     * Optional lets a failed lookup be cached as well, because Guava caches do not accept null
     * values.
     */
    private Cache<String, Optional<Icon>> cache = CacheBuilder.newBuilder().build();

    private ResourceMap resourceMap;
    private boolean useSystemIcons;

    public FileView(ResourceMap resourceMap) {
        this.resourceMap = resourceMap;
    }

    public boolean isUseSystemIcons() {
        return useSystemIcons;
    }

    public void setUseSystemIcons(boolean useSystemIcons) {
        this.useSystemIcons = useSystemIcons;
    }

    public Icon getFolderIcon() {
        // System icons skip both the cache and the resource map.
        if (isUseSystemIcons()) {
            return MimeTypeSupport.getNativeFolderIcon();
        }
        return load(FOLDER, true);
    }

    public Icon getFileIcon(String fileName) {
        if (isUseSystemIcons()) {
            return MimeTypeSupport.getNativeFileIcon(fileName);
        }
        return load(fileName, false);
    }

    public Icon getIcon(File file) {
        if (file == null) {
            return null;
        }
        if (file.isDirectory()) {
            return getFolderIcon();
        }
        return getFileIcon(file.getName());
    }

    protected Icon load(String fileName, boolean folder) {
        String type = getType(fileName, folder);
        Optional<Icon> value = cache.getIfPresent(type);
        // Null means this key was never resolved; an absent Optional means it was resolved and
        // found nothing.
        if (value == null) {
            Icon icon = getIcon(type);
            if (icon == null) {
                // For example, if "data.csv" has no "csv" icon and its MIME type is text/csv, the
                // next lookup is "text".
                MimeType mimeType = getMimeType(fileName);
                if (mimeType != null) {
                    icon = getIcon(mimeType.getType());
                }
            }
            if (icon == null) {
                icon = getIcon(FILE);
            }
            value = Optional.fromNullable(icon);
            cache.put(type, value);
        }
        return value.orNull();
    }

    protected Icon getIcon(String type) {
        // The path comes from the resource map for "file.icon" with 16 and the type; a path with
        // no classpath resource gives null.
        String path = resourceMap.getString("file.icon", 16, type);
        URL url = FileView.class.getResource(path);
        return url == null ? null : new ImageIcon(url);
    }

    protected MimeType getMimeType(String fileName) {
        try {
            String mimeType = MimeTypeSupport.getMIMEType(fileName);
            return mimeType == null ? null : MimeType.valueOf(mimeType);
        } catch (Exception e) {
            return null;
        }
    }

    protected String getType(String fileName, boolean folder) {
        if (folder) {
            return FOLDER;
        } else {
            if (fileName == null) {
                return FILE;
            }
            // "Report.PDF" gives "pdf"; a name without an extension gives a blank string and so
            // "file".
            String type = FilenameUtils.getExtension(fileName).toLowerCase();
            return StringUtils.isBlank(type) ? FILE : type;
        }
    }
}
