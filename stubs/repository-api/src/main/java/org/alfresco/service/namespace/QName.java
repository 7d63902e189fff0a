/*
 * Stand-in: the repository's qualified name, {namespaceURI}localName (the repository host is not served).
 */
package org.alfresco.service.namespace;

import java.io.Serializable;
import java.util.Objects;

public final class QName implements Serializable, Comparable<QName> {

    private static final long serialVersionUID = 1L;

    private final String namespaceURI;
    private final String localName;

    private QName(String namespaceURI, String localName) {
        this.namespaceURI = namespaceURI == null ? "" : namespaceURI;
        this.localName = localName;
    }

    public static QName createQName(String namespaceURI, String localName) {
        if (localName == null || localName.isEmpty()) {
            // Here a missing or empty local name throws IllegalArgumentException; Alfresco's QName
            // throws InvalidQNameException for it.
            throw new IllegalArgumentException("A QName needs a local name");
        }
        return new QName(namespaceURI, localName);
    }

    public String getNamespaceURI() {
        return namespaceURI;
    }

    public String getLocalName() {
        return localName;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof QName && ((QName) o).namespaceURI.equals(namespaceURI) && ((QName) o).localName.equals(localName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(namespaceURI, localName);
    }

    @Override
    public int compareTo(QName o) {
        return toString().compareTo(o.toString());
    }

    @Override
    public String toString() {
        return "{" + namespaceURI + "}" + localName;
    }
}
