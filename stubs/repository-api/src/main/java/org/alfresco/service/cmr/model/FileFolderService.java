/*
 * Stand-in: the repository's file/folder service, the member the module calls (the repository host is not served).
 */
package org.alfresco.service.cmr.model;

import java.util.List;
import java.util.Set;

import org.alfresco.query.PagingRequest;
import org.alfresco.query.PagingResults;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.namespace.QName;
import org.alfresco.util.Pair;

public interface FileFolderService {

    /**
     * Lists the children of a folder: files, folders or both, ordered by sortProps (a property QName or the
     * pseudo names TYPE / IS_FOLDER in the empty namespace, each with ascending true/false), one page at a time.
     */
    PagingResults<FileInfo> list(NodeRef contextNodeRef, boolean files, boolean folders, Set<QName> ignoreQNames,
            List<Pair<QName, Boolean>> sortProps, PagingRequest pagingRequest);
}
