/*
 * Static checks on whether a reference is a link and of which kind, each returning false for null.
 * A further method reads a link's target from its cm:destination property.
 */
package at.faw.alfresco.ezuno.model.remote;

/**
 * Utility for link references
 */
public class Links {

    private Links() {
    }

    public static boolean isLink(ElementReference reference) {
        return reference != null ? reference.isLink() : false;
    }

    public static boolean isFolderLink(ElementReference reference) {
        return reference != null ? reference.getLinkType() == LinkType.FOLDER : false;
    }

    public static boolean isFileLink(ElementReference reference) {
        return reference != null ? reference.getLinkType() == LinkType.FILE : false;
    }

    /**
     * Unlike the checks above, this method does not accept a null reference. A reference that is
     * not a link gives null.
     */
    public static NodeRef getDestination(ElementReference reference) {
        return reference.isLink() ? NodeRef.parseNodeRef((String) reference.getProperty("cm:destination")) : null;
    }

}
