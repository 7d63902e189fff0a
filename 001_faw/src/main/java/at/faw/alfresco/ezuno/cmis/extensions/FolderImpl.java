/*
 * Alfresco CMIS folder whose path lookup falls back to rebuilding the path from the folder's
 * parents when the server cannot supply it. getPath tries the server first and then createPath,
 * and getPaths wraps the getPath result in a one-element list.
 */
package at.faw.alfresco.ezuno.cmis.extensions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.alfresco.cmis.client.impl.AlfrescoFolderImpl;
import org.apache.chemistry.opencmis.client.api.Folder;
import org.apache.chemistry.opencmis.client.api.ObjectType;
import org.apache.chemistry.opencmis.client.api.OperationContext;
import org.apache.chemistry.opencmis.client.runtime.SessionImpl;
import org.apache.chemistry.opencmis.commons.data.ObjectData;
import org.apache.chemistry.opencmis.commons.exceptions.CmisBaseException;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FolderImpl extends AlfrescoFolderImpl {

    private static final Logger logger = LoggerFactory.getLogger(FolderImpl.class);

    private static final long serialVersionUID = 1L;

    public FolderImpl(SessionImpl session, ObjectType objectType, ObjectData objData, OperationContext context) {
        super(session, objectType, objData, context);
    }

    @Override
    public String getPath() {
        try {
            return super.getPath();
        } catch (CmisBaseException e) {
            logger.debug("Failed to get path, caused by " + e.getMessage() + ", trying to create path from parents");
            // create path from parent folders
            return createPath();
        }
    }

    /**
     * Walks from this folder upwards, prepending "/" and the name each step, until the root folder
     * is reached or no parent is returned. Example: folders x, a, b from the top down give "/x/a/b".
     */
    protected String createPath() {
        StringBuilder path = new StringBuilder();
        try {
            Folder folder = this;
            // A null parent ends the walk just as the root does, so a folder whose ancestors are
            // not returned yields the path of the part that was reached.
            while (folder != null && !folder.isRootFolder()) {
                path.insert(0, folder.getName());
                path.insert(0, "/");
                folder = folder.getFolderParent();
            }
            // Only a folder that is itself the root leaves the builder empty here, so the root
            // maps to "/".
            if (path.length() == 0) {
                path.append("/");
            }
        } catch (CmisBaseException e) {
            logger.debug("Failed to create complete path, caused by " + e.getMessage() + ": " + path);
            // A leading "." marks the path as incomplete: if folder b's name was added and reading
            // its parent then fails, "/b" becomes "./b".
            path.insert(0, ".");
        }
        return StringUtils.trimToNull(path.toString());
    }

    @Override
    public List<String> getPaths() {
        try {
            // The single-element list is immutable and holds whatever getPath returned.
            return Collections.singletonList(getPath());
        } catch (CmisBaseException e) {
            logger.warn("Failed to get paths, caused by " + e.getMessage());
            return new ArrayList<>(0);
        }
    }

}
