/*
 * Stand-in: empty transaction listener to extend (the repository host is not served).
 */
package org.alfresco.util.transaction;

public class TransactionListenerAdapter implements TransactionListener {

    @Override
    public void afterCommit() {
    }
}
