/*
 * Holds the MIME type table in data, mapping each MIME type to a description and to its default
 * and additional file extensions, which appear in JSON as default and additional. Lookups from
 * MIME type to extension read data directly. Lookups from extension to MIME type go through a
 * reverse map that is built on first use and then cached. MimeTypeEntry pairs a type with its
 * description for display and for sorting by description. Most methods read data directly, so
 * setData must be called before them.
 */
package at.faw.alfresco.ezuno.model.remote;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.CompareToBuilder;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class MimeTypes {
    
    private Map<String, MimeTypeDescription> data;
    /**
     * Built from data on first request and kept afterwards. setData does not reset it.
     */
    private Map<String, String> extensionMap;
    
    public MimeTypes() {
    }
    
    public void setData(Map<String, MimeTypeDescription> data) {
        this.data = data;
    }
    
    public Map<String, MimeTypeDescription> getData() {
        return data;
    }
    
    public Set<String> getMimeTypes() {
        return data.keySet();
    }
    
    /**
     * Null and application/octet-stream both count as undefined. Any other value counts as
     * defined.
     */
    public static boolean isUndefined(String mimeType) {
        if (mimeType == null) return true;
        if ("application/octet-stream".equals(mimeType)) return true;
        return false;
    }
    
    public Map<String, String> getExtensionMap() {
        // When two types list the same extension, the later one in data's iteration order wins.
        // For example, if types A and B both list "jpg" and B comes last, "jpg" maps to B. A
        // description without extensions adds nothing.
        if (extensionMap == null) {
            extensionMap = new HashMap<>();
            for (Map.Entry<String, MimeTypeDescription> entry : data.entrySet()) {
                String mimeType = entry.getKey();
                MimeTypeDescription description = entry.getValue();
                MimeTypeExtensions extensions = description.getExtensions();
                if (extensions != null) {
                    for (String extension : extensions.getExtensions()) {
                        extensionMap.put(extension, mimeType);
                    }
                }
            }
        }
        return extensionMap;
    }
    
    public Map<String, String> getMimeTypeDescriptionMap() {
        Map<String, String> map = new HashMap<>();
        for (Map.Entry<String, MimeTypeDescription> entry : data.entrySet()) {
            String mimeType = entry.getKey();
            MimeTypeDescription value = entry.getValue();
            // A null description, or a null description text, becomes the empty string, so every
            // MIME type key appears in the result.
            map.put(mimeType, value == null ? "" : StringUtils.defaultString(value.getDescription()));
        }
        return map;
    }

    /**
     * Returns only the default extension. Gives null when the type is unknown or has no
     * extensions.
     */
    public String getExtensionForMimeType(String mimeType) {
        MimeTypeDescription description = data.get(mimeType);
        if (description != null) {
            MimeTypeExtensions extensions = description.getExtensions();
            if (extensions != null) {
                return extensions.getExtension();
            }
        }
        return null;
    }
    
    /**
     * Uses the cached reverse map, so additional extensions resolve as well as default ones.
     */
    public String getMimeTypeForExtension(String extension) {
        return getExtensionMap().get(extension);
    }

    public List<MimeTypeEntry> getMimeTypeEntries() {
        List<MimeTypeEntry> entries = new ArrayList<>();
        for (Map.Entry<String, MimeTypeDescription> entry : data.entrySet()) {
            entries.add(createMimeTypeEntry(entry.getKey(), entry.getValue()));
        }
        return entries;
    }

    public MimeTypeEntry getMimeTypeEntry(String mimeType) {
        MimeTypeDescription description = data.get(mimeType);
        if (description != null) {
            return createMimeTypeEntry(mimeType, description);
        }
        return null;
    }

    /**
     * Factory used by both entry methods, so a subclass can supply its own entry type.
     */
    protected MimeTypeEntry createMimeTypeEntry(String mimeType, MimeTypeDescription description) {
        return new MimeTypeEntry(mimeType, description);
    }

    public static class MimeTypeDescription {
        
        private String description;
        private MimeTypeExtensions extensions;

        public MimeTypeDescription() {
        }
        
        public void setDescription(String description) {
            this.description = description;
        }
        
        public String getDescription() {
            return description;
        }
        
        public void setExtensions(MimeTypeExtensions extensions) {
            this.extensions = extensions;
        }
        
        public MimeTypeExtensions getExtensions() {
            return extensions;
        }
        
        /**
         * reflectionEquals with false skips transient fields and compares all other fields by
         * value. The hash is built reflectively to match.
         */
        public boolean equals(Object obj) {
            return EqualsBuilder.reflectionEquals(this, obj, false);
        }
        
        public int hashCode() {
            return HashCodeBuilder.reflectionHashCode(this);
        }
    }
    
    public static class MimeTypeExtensions {

        private String extension;
        private List<String> additionalExtensions;
        
        public MimeTypeExtensions() {
        }
        
        /**
         * The JSON name default maps to this field, and additional maps to the list below.
         */
        @JsonProperty(value="default")
        public void setExtension(String extension) {
            this.extension = extension;
        }
        
        @JsonProperty(value="default")
        public String getExtension() {
            return extension;
        }

        @JsonProperty(value="additional")
        public void setAdditionalExtensions(List<String> additionalExtensions) {
            this.additionalExtensions = additionalExtensions;
        }
        
        @JsonGetter("additional")
        public List<String> getAdditionalExtensions() {
            return additionalExtensions;
        }
        
        /**
         * Puts the default extension first, followed by the additional ones in their list order.
         */
        public List<String> getExtensions() {
            List<String> extensions = new ArrayList<>();
            extensions.add(extension);
            if (additionalExtensions != null) {
                extensions.addAll(additionalExtensions);
            }
            return extensions;
        }
        
        public boolean equals(Object obj) {
            return EqualsBuilder.reflectionEquals(this, obj, false);
        }
        
        public int hashCode() {
            return HashCodeBuilder.reflectionHashCode(this);
        }
        
        
    }
    
    public static class MimeTypeEntry {
        
        private String mimeType;
        private MimeTypeDescription description;
        
        public MimeTypeEntry(String mimeType, MimeTypeDescription  description) {
            this.mimeType = mimeType;
            this.description = description;
        }
        
        public String getMimeType() {
            return mimeType;
        }
        
        public MimeTypeDescription getDescription() {
            return description;
        }
        
        /**
         * Renders as the description text alone.
         */
        public String toString() {
            return description.getDescription();
        }
        
        public String getDescriptionToDisplay() {
            return getDescription().getDescription();
        }
        
        /**
         * Expects both the description and its extensions to be present.
         */
        public String getExtension() {
            return getDescription().getExtensions().getExtension();
        }
        
        public boolean equals(Object obj) {
            return EqualsBuilder.reflectionEquals(this, obj, false);
        }
        
        public int hashCode() {
            return HashCodeBuilder.reflectionHashCode(this);
        }
    }
    
    /**
     * Sorts entries by description text. CompareToBuilder places a null description before any
     * non-null one.
     */
    public static Comparator<MimeTypeEntry> MIMETYPEENTRY_DESCRIPTION_COMPARATOR = new Comparator<MimeTypeEntry>() {
        
        @Override
        public int compare(MimeTypeEntry o1, MimeTypeEntry o2) {
            return new CompareToBuilder()
                    .append(o1.getDescriptionToDisplay(), o2.getDescriptionToDisplay())
                    .toComparison();
        }
    };
}
