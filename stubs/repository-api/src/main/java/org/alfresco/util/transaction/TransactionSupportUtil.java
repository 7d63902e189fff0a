/*
 * Stand-in: resources bound to the current transaction (the repository host is not served). Transactions are run by
 * org.alfresco.repo.transaction.RetryingTransactionHelper; outside a transaction binding fails.
 */
package org.alfresco.util.transaction;

import org.alfresco.repo.standin.Transactions;

public final class TransactionSupportUtil {

    private TransactionSupportUtil() {
    }

    public static Object getResource(Object key) {
        Transactions.Txn txn = Transactions.bound();
        return txn == null ? null : txn.getResources().get(key);
    }

    public static void bindResource(Object key, Object resource) {
        Transactions.required().getResources().put(key, resource);
    }

    public static void unbindResource(Object key) {
        Transactions.Txn txn = Transactions.bound();
        if (txn != null) {
            txn.getResources().remove(key);
        }
    }
}
