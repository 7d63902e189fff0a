/*
 * Reports that an object path was selected; the path is fixed at construction and is not checked
 * for null.
 */
package at.faw.alfresco.ezuno.application.events;

import at.faw.alfresco.ezuno.common.support.ObjectPath;

public class PathSelectionEvent extends ActionApplicationEvent {

    private static final long serialVersionUID = 1L;

    private ObjectPath       path;

    public PathSelectionEvent(EventSource source, ObjectPath path) {
        super(source);
        this.path = path;
    }

    public ObjectPath getPath() {
        return path;
    }
}
