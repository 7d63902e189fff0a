package at.faw.alfresco.ezuno.application.events;

import at.faw.alfresco.ezuno.model.remote.ElementReference;
import at.faw.alfresco.ezuno.model.remote.FolderReference;
import at.faw.alfresco.ezuno.service.RemoteService;

/**
 * Reports an element being added, removed or modified, optionally with its parent folder.
 */
public class ElementReferenceEvent extends ActionApplicationEvent {

    private static final long              serialVersionUID = 1L;

    private ElementReference              reference;
    private FolderReference                    parent;
    private ElementReferenceEventType type;

    public ElementReferenceEvent(EventSource source, ElementReferenceEventType type, ElementReference reference) {
        // The parent folder is null with this constructor.
        this(source, type, reference, null);
    }

    public ElementReferenceEvent(EventSource source, ElementReferenceEventType type, ElementReference reference,
            FolderReference parent) {
        super(source);
        this.type = type;
        this.reference = reference;
        this.parent = parent;
    }

    public FolderReference getParent() {
        return parent;
    }

    public void setParent(FolderReference parent) {
        this.parent = parent;
    }

    /**
     * Resolve the element reference if it is not loaded yet and the event is no removal.
     *
     * @param remoteService
     *            The remote service to resolve the reference
     * @param latestVersion
     *            If true, the latest version of the element document will be resolved. Else the revision of the event
     *            element will be resolved.
     * @return The element reference
     */
    public ElementReference getReference(RemoteService remoteService, boolean latestVersion) {
        // The reference is resolved only if a service is given, the reference is not loaded yet,
        // and the event is not a REMOVE. The resolved reference replaces the stored one. Later
        // calls return it as is, whatever latestVersion they pass.
        if (remoteService != null && !reference.isLoaded() && type != ElementReferenceEventType.REMOVE) {
            reference = remoteService.getElementByReference(reference, latestVersion);
        }
        return reference;
    }

    public ElementReferenceEventType getType() {
        return type;
    }

    public enum ElementReferenceEventType {
        ADD,
        REMOVE,
        MODIFY;
    }
}
