/*
 * Stand-in: binds listeners to the current transaction (the repository host is not served).
 */
package org.alfresco.repo.transaction;

import org.alfresco.repo.standin.Transactions;
import org.alfresco.util.transaction.TransactionListener;

public final class AlfrescoTransactionSupport {

    private AlfrescoTransactionSupport() {
    }

    /**
     * A listener bound twice in one transaction is called once.
     */
    public static void bindListener(TransactionListener listener) {
        Transactions.required().getListeners().add(listener);
    }
}
