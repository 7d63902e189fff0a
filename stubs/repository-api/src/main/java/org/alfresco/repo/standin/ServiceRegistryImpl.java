/*
 * Stand-in: the repository's service registry (the repository host is not served).
 */
package org.alfresco.repo.standin;

import org.alfresco.repo.transaction.RetryingTransactionHelper;
import org.alfresco.service.ServiceRegistry;
import org.alfresco.service.cmr.repository.NodeService;

public class ServiceRegistryImpl implements ServiceRegistry {

    private RetryingTransactionHelper retryingTransactionHelper;
    private NodeService nodeService;

    public void setRetryingTransactionHelper(RetryingTransactionHelper retryingTransactionHelper) {
        this.retryingTransactionHelper = retryingTransactionHelper;
    }

    public void setNodeService(NodeService nodeService) {
        this.nodeService = nodeService;
    }

    @Override
    public RetryingTransactionHelper getRetryingTransactionHelper() {
        return retryingTransactionHelper;
    }

    @Override
    public NodeService getNodeService() {
        return nodeService;
    }
}
