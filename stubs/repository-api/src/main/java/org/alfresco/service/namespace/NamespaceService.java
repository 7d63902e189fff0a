/*
 * Stand-in: the repository's namespace constants (the repository host is not served).
 */
package org.alfresco.service.namespace;

public interface NamespaceService {

    String ALFRESCO_URI = "http://www.alfresco.org";

    String CONTENT_MODEL_1_0_URI = "http://www.alfresco.org/model/content/1.0";
}
