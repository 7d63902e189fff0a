package at.faw.application;

import at.faw.application.support.Platform;

import java.awt.Color;
import java.awt.event.KeyEvent;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.KeyStroke;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Read-only resources of a chain of {@code .properties} bundles with a parent map.
 * <p>
 * A key is looked up in the bundles in their order (the first one wins), then in the parent map;
 * a missing key gives null. String values are formatted with {@link String#format} when
 * arguments are passed. Icon and image values are class path resource names: absolute with a
 * leading '/', otherwise relative to the folder of the bundle that holds the key.
 */
public class ResourceMap {

    private static final Logger logger = LoggerFactory.getLogger(ResourceMap.class);

    private final ResourceMap parent;
    private final ClassLoader classLoader;
    private final List<String> bundleNames;
    /** Key to value, loaded on first use. */
    private Map<String, String> values;
    /** Key to the folder of the bundle that holds it. */
    private Map<String, String> folders;

    /**
     * @param parent the map asked for keys that none of the bundles has, may be null
     * @param classLoader the class loader that loads the bundles and resources
     * @param bundleNames class path names of the bundles, without ".properties", first one wins
     */
    public ResourceMap(ResourceMap parent, ClassLoader classLoader, List<String> bundleNames) {
        this.parent = parent;
        this.classLoader = classLoader == null ? ResourceMap.class.getClassLoader() : classLoader;
        this.bundleNames = Collections.unmodifiableList(new ArrayList<>(bundleNames));
    }

    public ResourceMap getParent() {
        return parent;
    }

    public List<String> getBundleNames() {
        return bundleNames;
    }

    private synchronized Map<String, String> getValues() {
        if (values == null) {
            Map<String, String> loadedValues = new LinkedHashMap<>();
            Map<String, String> loadedFolders = new LinkedHashMap<>();
            ResourceBundle.Control control = ResourceBundle.Control
                    .getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES);
            for (String bundleName : bundleNames) {
                ResourceBundle bundle;
                try {
                    bundle = ResourceBundle.getBundle(bundleName.replace('/', '.'), Locale.getDefault(), classLoader, control);
                } catch (MissingResourceException e) {
                    continue;
                }
                String folder = StringUtils.substringBeforeLast(bundleName, "/");
                folder = bundleName.contains("/") ? folder : "";
                for (String key : bundle.keySet()) {
                    if (!loadedValues.containsKey(key)) {
                        loadedValues.put(key, bundle.getString(key));
                        loadedFolders.put(key, folder);
                    }
                }
            }
            folders = loadedFolders;
            values = loadedValues;
        }
        return values;
    }

    /**
     * @return true, if this map or a parent has the key
     */
    public boolean containsKey(String key) {
        return getValues().containsKey(key) || (parent != null && parent.containsKey(key));
    }

    /**
     * @return the keys of this map and its parents
     */
    public Set<String> keySet() {
        Set<String> keys = new LinkedHashSet<>(getValues().keySet());
        if (parent != null) {
            keys.addAll(parent.keySet());
        }
        return Collections.unmodifiableSet(keys);
    }

    /**
     * Returns the map (this or a parent) that holds the key, or null.
     */
    private ResourceMap find(String key) {
        for (ResourceMap map = this; map != null; map = map.parent) {
            if (map.getValues().containsKey(key)) {
                return map;
            }
        }
        return null;
    }

    private String getRaw(String key) {
        ResourceMap map = find(key);
        return map == null ? null : map.getValues().get(key);
    }

    /**
     * Returns the string value of the key, formatted with {@link String#format(String, Object...)}
     * if arguments are given.
     *
     * @param key the key
     * @param args the format arguments
     * @return the value or null if the key is missing
     */
    public String getString(String key, Object... args) {
        String value = getRaw(key);
        if (value == null || args == null || args.length == 0) {
            return value;
        }
        return String.format(value, args);
    }

    public Integer getInteger(String key) {
        String value = StringUtils.trimToNull(getRaw(key));
        if (value == null) {
            return null;
        }
        try {
            return Integer.valueOf(value);
        } catch (NumberFormatException e) {
            throw new LookupException("invalid integer", key, value);
        }
    }

    /**
     * Reads a color as "#RRGGBB", "#AARRGGBB", "R, G, B" or "R, G, B, A".
     */
    public Color getColor(String key) {
        String value = StringUtils.trimToNull(getRaw(key));
        if (value == null) {
            return null;
        }
        try {
            if (value.startsWith("#")) {
                String hex = value.substring(1);
                if (hex.length() == 6) {
                    return new Color(Integer.parseInt(hex, 16));
                }
                if (hex.length() == 8) {
                    return new Color((int) Long.parseLong(hex, 16), true);
                }
            } else {
                String[] parts = value.split("\\s*,\\s*");
                if (parts.length == 3 || parts.length == 4) {
                    int alpha = parts.length == 4 ? Integer.parseInt(parts[3]) : 255;
                    return new Color(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]), alpha);
                }
            }
        } catch (IllegalArgumentException e) {
            // falls through to the lookup error
        }
        throw new LookupException("invalid color", key, value);
    }

    /**
     * Reads a key stroke in the format of {@link KeyStroke#getKeyStroke(String)}; the modifier
     * "shortcut" stands for the platform's menu shortcut key (meta on Mac OS X, control
     * elsewhere).
     */
    public KeyStroke getKeyStroke(String key) {
        String value = StringUtils.trimToNull(getRaw(key));
        if (value == null) {
            return null;
        }
        String shortcut = Platform.isMacOSX() ? "meta" : "control";
        KeyStroke keyStroke = KeyStroke.getKeyStroke(value.replaceAll("\\bshortcut\\b", shortcut));
        if (keyStroke == null) {
            throw new LookupException("invalid key stroke", key, value);
        }
        return keyStroke;
    }

    /**
     * Reads a key code, given as a single character (e.g. a mnemonic "F") or as a key stroke.
     */
    public Integer getKeyCode(String key) {
        String value = StringUtils.trimToNull(getRaw(key));
        if (value == null) {
            return null;
        }
        if (value.length() == 1) {
            return KeyEvent.getExtendedKeyCodeForChar(value.charAt(0));
        }
        return getKeyStroke(key).getKeyCode();
    }

    public Icon getIcon(String key) {
        return getImageIcon(key);
    }

    /**
     * @return the image icon the key names, null if the key or the image is missing
     */
    public ImageIcon getImageIcon(String key) {
        ResourceMap map = find(key);
        return map == null ? null : map.loadImageIcon(key, map.getValues().get(key));
    }

    /**
     * Reads a comma separated list of images, e.g. for the icons of a frame.
     *
     * @return the icons, empty if the key is missing
     */
    public IconContainer getIcons(String key) {
        List<ImageIcon> icons = new ArrayList<>();
        ResourceMap map = find(key);
        if (map != null) {
            for (String path : StringUtils.split(map.getValues().get(key), ',')) {
                ImageIcon icon = map.loadImageIcon(key, path);
                if (icon != null) {
                    icons.add(icon);
                }
            }
        }
        return new IconContainer(icons);
    }

    private ImageIcon loadImageIcon(String key, String path) {
        URL url = getResource(key, path);
        if (url == null) {
            logger.warn("No image \"{}\" found for resource key \"{}\" in {}", path, key, bundleNames);
            return null;
        }
        return new ImageIcon(url);
    }

    /**
     * Resolves a resource name of this map's key: absolute with a leading '/', otherwise relative
     * to the folder of the bundle that holds the key.
     */
    protected URL getResource(String key, String path) {
        String name = StringUtils.trimToEmpty(path);
        if (name.startsWith("/")) {
            name = name.substring(1);
        } else {
            getValues();
            String folder = folders.get(key);
            if (StringUtils.isNotEmpty(folder)) {
                name = folder + "/" + name;
            }
        }
        return name.isEmpty() ? null : classLoader.getResource(name);
    }

    /**
     * Thrown when a value cannot be converted to the type asked for.
     */
    public static class LookupException extends RuntimeException {

        private static final long serialVersionUID = 1L;

        public LookupException(String message, String key, String value) {
            super(String.format("%s: %s=\"%s\"", message, key, value));
        }
    }
}
