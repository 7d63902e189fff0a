/*
 * Stand-in: the repository's data type names (d:) that the module uses (the repository host is not served).
 */
package org.alfresco.service.cmr.dictionary;

import org.alfresco.service.namespace.QName;

public interface DataTypeDefinition {

    QName TEXT = QName.createQName("http://www.alfresco.org/model/dictionary/1.0", "text");
    QName INT = QName.createQName("http://www.alfresco.org/model/dictionary/1.0", "int");
}
