/*
 * Stand-in: the transaction machinery behind RetryingTransactionHelper, TransactionSupportUtil and
 * AlfrescoTransactionSupport (the repository host is not served). A thread holds a stack of transactions; each has
 * resources, listeners and a queue of behaviours bound with TRANSACTION_COMMIT.
 */
package org.alfresco.repo.standin;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.alfresco.error.AlfrescoRuntimeException;
import org.alfresco.repo.transaction.RetryingTransactionHelper.RetryingTransactionCallback;
import org.alfresco.util.transaction.TransactionListener;

public final class Transactions {

    private static final int MAX_COMMIT_ROUNDS = 100;

    private static final ThreadLocal<Deque<Txn>> STACK = ThreadLocal.withInitial(ArrayDeque::new);

    private Transactions() {
    }

    public static final class Txn {
        private final Map<Object, Object> resources = new HashMap<>();
        private final Set<TransactionListener> listeners = new LinkedHashSet<>();
        private final Map<Object, Runnable> commitQueue = new LinkedHashMap<>();
        private final Set<Object> firedOnce = new java.util.HashSet<>();
        private boolean completing;

        public Map<Object, Object> getResources() {
            return resources;
        }

        public Set<TransactionListener> getListeners() {
            return listeners;
        }

        /**
         * Queues work for commit; a later entry with the same key replaces the earlier one.
         */
        public Map<Object, Runnable> getCommitQueue() {
            return commitQueue;
        }

        /**
         * False the second time the same key is seen in this transaction.
         */
        public boolean firstTime(Object key) {
            return firedOnce.add(key);
        }
    }

    /**
     * The active transaction, or null (a transaction running its afterCommit listeners is no longer active).
     */
    public static Txn current() {
        Txn txn = STACK.get().peek();
        return txn == null || txn.completing ? null : txn;
    }

    /**
     * The transaction whose resources are bound (also while its listeners run), or null.
     */
    public static Txn bound() {
        return STACK.get().peek();
    }

    public static Txn required() {
        Txn txn = bound();
        if (txn == null) {
            throw new AlfrescoRuntimeException("No transaction is active");
        }
        return txn;
    }

    public static <R> R doInTransaction(RetryingTransactionCallback<R> cb, boolean requiresNew) {
        if (current() != null && !requiresNew) {
            return call(cb);
        }
        Deque<Txn> stack = STACK.get();
        Txn txn = new Txn();
        stack.push(txn);
        try {
            R result = call(cb);
            for (int round = 0; !txn.commitQueue.isEmpty(); round++) {
                if (round == MAX_COMMIT_ROUNDS) {
                    throw new AlfrescoRuntimeException("Commit-time behaviours do not settle");
                }
                Map<Object, Runnable> queued = new LinkedHashMap<>(txn.commitQueue);
                txn.commitQueue.clear();
                queued.values().forEach(Runnable::run);
            }
            txn.completing = true;
            for (TransactionListener listener : txn.listeners) {
                listener.afterCommit();
            }
            return result;
        } finally {
            stack.pop();
        }
    }

    private static <R> R call(RetryingTransactionCallback<R> cb) {
        try {
            return cb.execute();
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Throwable e) {
            throw new RuntimeException("Transaction failed", e);
        }
    }
}
