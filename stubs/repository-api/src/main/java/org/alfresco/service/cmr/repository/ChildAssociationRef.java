/*
 * Stand-in: the repository's parent-child association (the repository host is not served).
 */
package org.alfresco.service.cmr.repository;

import java.io.Serializable;
import java.util.Objects;

import org.alfresco.service.namespace.QName;

public class ChildAssociationRef implements Serializable {

    private static final long serialVersionUID = 1L;

    private final QName typeQName;
    private final NodeRef parentRef;
    private final QName qname;
    private final NodeRef childRef;
    /**
     * Unlike the repository's class, this one keeps no sibling index, so it has no getNthSibling
     * and no constructor that takes one.
     */
    private final boolean primary;

    public ChildAssociationRef(QName typeQName, NodeRef parentRef, QName qname, NodeRef childRef, boolean primary) {
        this.typeQName = typeQName;
        this.parentRef = parentRef;
        this.qname = qname;
        this.childRef = childRef;
        this.primary = primary;
    }

    public QName getTypeQName() {
        return typeQName;
    }

    public NodeRef getParentRef() {
        return parentRef;
    }

    public QName getQName() {
        return qname;
    }

    public NodeRef getChildRef() {
        return childRef;
    }

    public boolean isPrimary() {
        return primary;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ChildAssociationRef)) {
            return false;
        }
        ChildAssociationRef other = (ChildAssociationRef) o;
        return Objects.equals(typeQName, other.typeQName) && Objects.equals(parentRef, other.parentRef)
                && Objects.equals(qname, other.qname) && Objects.equals(childRef, other.childRef);
    }

    @Override
    public int hashCode() {
        return Objects.hash(typeQName, parentRef, qname, childRef);
    }

    @Override
    public String toString() {
        return parentRef + " -" + typeQName + "/" + qname + (primary ? " (primary)-> " : "-> ") + childRef;
    }
}
