/*
 * Wraps a CMIS folder as a WorkingReference, built either from a fetched Folder or from a query
 * row, and adds an ObjectPath, a create-children flag, an optional content provider and a search
 * root. Every call to setPath also registers this reference in ReferencePathData under the stored
 * path, so both constructors and createVirtualRoot update that registry. Attaching a content
 * provider makes the folder virtual and frozen, and it blocks child creation whatever the stored
 * flag says.
 */
package at.faw.alfresco.ezuno.model.remote;

import at.faw.alfresco.ezuno.application.ui.provider.ReferenceContentProvider;
import at.faw.alfresco.ezuno.common.support.ObjectPath;
import at.faw.alfresco.ezuno.common.support.ReferencePathData;
import at.faw.alfresco.ezuno.service.RemoteService;

import java.util.Set;

import org.apache.chemistry.opencmis.client.api.Folder;
import org.apache.chemistry.opencmis.client.api.QueryResult;
import org.apache.chemistry.opencmis.commons.PropertyIds;
import org.apache.chemistry.opencmis.commons.enums.Action;
import org.apache.commons.lang3.StringUtils;

public class FolderReference extends WorkingReference {

    /**
     * Never null after setPath, because a null path is replaced with the relative path ".".
     */
    private ObjectPath path;
    private boolean childrenCreatable = true;
    private ReferenceContentProvider contentProvider;
    /**
     * Defaults to the folder itself. setSearchRoot can point it at another folder.
     */
    private FolderReference searchRoot = this;

    public FolderReference(Folder object) {
        super(object);
        setPath(ObjectPath.trimToNull(object.getPath()));
        // Children count as creatable only when both creating documents and creating folders are
        // allowed on the folder.
        setChildrenCreatable(isAllowedAction(object, Action.CAN_CREATE_DOCUMENT) && isAllowedAction(object, Action.CAN_CREATE_FOLDER));
    }

    /**
     * No allowed actions are read here, so a query-built reference keeps childrenCreatable at its
     * default of true.
     */
    public FolderReference(QueryResult result, Set<String> aspects) {
        super(result, aspects);
        setPath(ObjectPath.trimToNull((String) result.getPropertyValueById(PropertyIds.PATH)));
    }

    public ReferenceContentProvider getContentProvider() {
        return contentProvider;
    }

    public void setContentProvider(ReferenceContentProvider contentProvider) {
        this.contentProvider = contentProvider;
    }

    public void setSearchRoot(FolderReference searchRoot) {
        this.searchRoot = searchRoot;
    }

    public FolderReference getSearchRoot() {
        return searchRoot;
    }

    public ObjectPath getPath() {
        return path;
    }

    public void setPath(ObjectPath path) {
        // Substitutes "." for null and then registers this reference under the path it just
        // stored. Each call registers under its own path.
        this.path= path == null ? new ObjectPath(".") : path;
        ReferencePathData.putReference(this.path, this);
    }

    /** Set this if the folder supports create-document- and create-folder-action  */
    public 	void setChildrenCreatable(boolean childrenCreatable) {
        this.childrenCreatable= childrenCreatable;
    }
    
    public boolean isChildrenCreatable() {
        // A content provider takes precedence over the flag. With one set, this returns false even
        // after setChildrenCreatable(true).
        return contentProvider == null && childrenCreatable;
    }
    
    @Override
    public void accept(ElementReferenceVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public String getDisplayName() {
        // Order of preference is the internal display name, then a non-empty title when the type
        // is F:st:site, then the name with any non-blank title in parentheses. For example, name
        // "docs" with title "Docs" gives "docs (Docs)", and a blank title gives just "docs". A
        // site with an empty title falls through to that last form.
        String name = getInternalDisplayName();
        if (name != null) {
            return name;
        } else if ("F:st:site".equals(getType())) {
            String title = getTitle();
            if (StringUtils.isNotEmpty(title)) {
                return title;
            }
        }
        StringBuilder sb = new StringBuilder();
        sb.append(getName()); 
        String title = getTitle();
        if (StringUtils.isNotBlank(title)) {
            sb.append(" (");
            sb.append(title);
            sb.append(")");
        }
        return sb.toString();
    }

    @Override
    public boolean isVirtual() {
        return super.isVirtual() || contentProvider != null;
    }

    @Override
    public boolean isFrozen() {
        return contentProvider != null ? true : super.isFrozen();
    }

    @Override
    public boolean isCheckedOut() {
        // Checkout state comes from the quick flag only, and getCheckedOutBy reports the modifier
        // as the holder when that flag is set.
        return isQuickCheckedOut();
    }

    @Override
    public String getCheckedOutBy() {
        return isCheckedOut() ? getModifier() : null; 
    }

    @Override
    public boolean isCheckOutEnabled() {
        return true;
    }
    
    /**
     * Starts from the root reference supplied by the service. For a non-root path, it marks the
     * passed path read-only in its properties and moves the root reference onto that path, which
     * also registers it there. The caller's path object is changed in place.
     */
    public static FolderReference createVirtualRoot(RemoteService remoteService, ObjectPath path) {
        FolderReference reference = remoteService.getRoot();
        if (!path.isRoot()) {
            path.getProperties().put("readonly", true);
            reference.setPath(path);
        }
        return reference;
    }

}
