/*
 * Stand-in: the repository's service registry, the services the module reaches through it (the repository host is
 * not served).
 */
package org.alfresco.service;

import org.alfresco.repo.transaction.RetryingTransactionHelper;
import org.alfresco.service.cmr.repository.NodeService;

public interface ServiceRegistry {

    RetryingTransactionHelper getRetryingTransactionHelper();

    NodeService getNodeService();
}
