/*
 * Asks to pin a folder, given either by its path or by a folder reference, with a flag saying
 * whether the pin should persist. Reference and path are transient, so only the persistent flag
 * survives serialization.
 */
package at.faw.alfresco.ezuno.application.events;

import at.faw.alfresco.ezuno.application.ui.components.ViewComponent;
import at.faw.alfresco.ezuno.common.support.ObjectPath;
import at.faw.alfresco.ezuno.model.remote.FolderReference;

public class PinFolderEvent extends ViewComponentEvent {

    private static final long serialVersionUID = 1L;

    private transient FolderReference         reference;
    private transient ObjectPath path;
    private boolean            persistent       = true;

    public PinFolderEvent(ViewComponent source, ObjectPath path, boolean persistent) {
        super(source);
        this.path = path;
        this.persistent = persistent;
    }

    public PinFolderEvent(ViewComponent source, FolderReference reference, boolean persistent) {
        super(source);
        this.reference = reference;
        this.persistent = persistent;
    }

    public FolderReference getReference() {
        return reference;
    }

    public ObjectPath getPath() {
        // When built from a reference, the path is read from it on each call and stored, replacing
        // any earlier path.
        if (reference != null) {
            path = reference.getPath();
        }
        return path;
    }

    public boolean isPersistent() {
        return persistent;
    }
}
