/*
 * Stand-in: a listener bound to the current transaction (the repository host is not served).
 */
package org.alfresco.util.transaction;

public interface TransactionListener {

    /**
     * Called after the transaction has committed, while its resources are still bound.
     */
    void afterCommit();
}
