/*
 * Stand-in: the repository's file/folder service over the in-memory node service (the repository host is not
 * served). Folders are nodes of cm:folder or a subtype; files are all others.
 */
package org.alfresco.repo.standin;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import org.alfresco.query.PagingRequest;
import org.alfresco.query.PagingResults;
import org.alfresco.service.cmr.model.FileFolderService;
import org.alfresco.service.cmr.model.FileInfo;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.namespace.QName;
import org.alfresco.util.Pair;

public class InMemoryFileFolderService implements FileFolderService {

    private InMemoryNodeService nodeService;

    public void setNodeService(InMemoryNodeService nodeService) {
        this.nodeService = nodeService;
    }

    private final class Info implements FileInfo {
        private final NodeRef nodeRef;
        private final boolean folder;

        Info(NodeRef nodeRef) {
            this.nodeRef = nodeRef;
            this.folder = Dictionary.isSubClass(nodeService.getType(nodeRef), InMemoryNodeService.TYPE_FOLDER);
        }

        @Override
        public NodeRef getNodeRef() {
            return nodeRef;
        }

        @Override
        public boolean isFolder() {
            return folder;
        }

        Serializable sortValue(QName property) {
            switch (property.getNamespaceURI().isEmpty() ? property.getLocalName() : "") {
                case "IS_FOLDER":
                    return folder;
                case "TYPE":
                    return nodeService.getType(nodeRef).toString();
                default:
                    return nodeService.getProperty(nodeRef, property);
            }
        }
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public PagingResults<FileInfo> list(NodeRef contextNodeRef, boolean files, boolean folders, Set<QName> ignoreQNames,
            List<Pair<QName, Boolean>> sortProps, PagingRequest pagingRequest) {
        List<Info> all = new ArrayList<>();
        for (ChildAssociationRef assoc : nodeService.getChildAssocs(contextNodeRef)) {
            if (!nodeService.exists(assoc.getChildRef())) {
                continue;
            }
            Info info = new Info(assoc.getChildRef());
            if ((info.folder ? folders : files) && (ignoreQNames == null || !ignoreQNames.contains(nodeService.getType(info.nodeRef)))) {
                all.add(info);
            }
        }
        if (sortProps != null) {
            Comparator<Info> order = (a, b) -> 0;
            for (Pair<QName, Boolean> sort : sortProps) {
                Comparator<Info> by = Comparator.comparing(i -> (Comparable) i.sortValue(sort.getFirst()),
                        Comparator.nullsFirst(Comparator.naturalOrder()));
                order = order.thenComparing(Boolean.TRUE.equals(sort.getSecond()) ? by : by.reversed());
            }
            all.sort(order);
        }
        int from = Math.min(pagingRequest.getSkipCount(), all.size());
        int to = Math.min(from + pagingRequest.getMaxItems(), all.size());
        List<FileInfo> page = new ArrayList<>(all.subList(from, to));
        boolean more = to < all.size();
        return new PagingResults<FileInfo>() {
            @Override
            public List<FileInfo> getPage() {
                return page;
            }

            @Override
            public boolean hasMoreItems() {
                return more;
            }
        };
    }
}
