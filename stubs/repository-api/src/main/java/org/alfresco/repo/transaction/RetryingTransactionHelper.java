/*
 * Stand-in: the repository's transaction helper (the repository host is not served). Joins the current transaction,
 * or begins one (always with requiresNew); at the end it runs the commit-time behaviours and then afterCommit of the
 * bound listeners. The in-memory data is not rolled back on failure: only the listeners are dropped. No retries.
 */
package org.alfresco.repo.transaction;

import org.alfresco.repo.standin.Transactions;

public class RetryingTransactionHelper {

    public interface RetryingTransactionCallback<Result> {
        Result execute() throws Throwable;
    }

    public <R> R doInTransaction(RetryingTransactionCallback<R> cb, boolean readOnly, boolean requiresNew) {
        return Transactions.doInTransaction(cb, requiresNew);
    }

    public <R> R doInTransaction(RetryingTransactionCallback<R> cb) {
        return doInTransaction(cb, false, false);
    }
}
