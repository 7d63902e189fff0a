/*
 * Stand-in: the repository's policy component and behaviour filter in one (the repository host is not served).
 * Behaviours are called by the in-memory services through invokeClassPolicy / invokeAssociationPolicy, each as its
 * notification frequency says: EVERY_EVENT at once, FIRST_EVENT once per transaction for the same arguments,
 * TRANSACTION_COMMIT once at commit per node (the first "before" and the last "after" of property updates).
 * A disabled class keeps its class behaviours quiet on this thread.
 */
package org.alfresco.repo.standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import org.alfresco.repo.policy.Behaviour;
import org.alfresco.repo.policy.BehaviourFilter;
import org.alfresco.repo.policy.JavaBehaviour;
import org.alfresco.repo.policy.PolicyComponent;
import org.alfresco.service.namespace.QName;

public class PolicyComponentImpl implements PolicyComponent, BehaviourFilter {

    private static final class Binding {
        final QName policy;
        final QName className;
        final boolean association;
        final JavaBehaviour behaviour;

        Binding(QName policy, QName className, boolean association, Behaviour behaviour) {
            this.policy = policy;
            this.className = className;
            this.association = association;
            this.behaviour = (JavaBehaviour) behaviour;
        }
    }

    private final List<Binding> bindings = new CopyOnWriteArrayList<>();
    private final ThreadLocal<Map<QName, Integer>> disabled = ThreadLocal.withInitial(HashMap::new);

    @Override
    public void bindClassBehaviour(QName policy, QName className, Behaviour behaviour) {
        bindings.add(new Binding(policy, className, false, behaviour));
    }

    @Override
    public void bindClassBehaviour(QName policy, Object service, Behaviour behaviour) {
        bindings.add(new Binding(policy, null, false, behaviour));
    }

    @Override
    public void bindAssociationBehaviour(QName policy, Object service, Behaviour behaviour) {
        bindings.add(new Binding(policy, null, true, behaviour));
    }

    @Override
    public void disableBehaviour(QName className) {
        disabled.get().merge(className, 1, Integer::sum);
    }

    @Override
    public void enableBehaviour(QName className) {
        disabled.get().computeIfPresent(className, (k, v) -> v > 1 ? v - 1 : null);
    }

    public boolean isEnabled(QName className) {
        return !disabled.get().containsKey(className);
    }

    /**
     * Calls the behaviours bound to the policy for any of the classes (and the service bindings); returns the
     * results of those called at once.
     */
    public List<Object> invokeClassPolicy(QName policy, Collection<QName> classes, Object... args) {
        List<Object> results = new ArrayList<>();
        for (Binding binding : bindings) {
            if (binding.association || !binding.policy.equals(policy)) {
                continue;
            }
            if (binding.className != null && (!classes.contains(binding.className) || !isEnabled(binding.className))) {
                continue;
            }
            invoke(binding, args, results);
        }
        return results;
    }

    public List<Object> invokeAssociationPolicy(QName policy, Object... args) {
        List<Object> results = new ArrayList<>();
        for (Binding binding : bindings) {
            if (binding.association && binding.policy.equals(policy)) {
                invoke(binding, args, results);
            }
        }
        return results;
    }

    private void invoke(Binding binding, Object[] args, List<Object> results) {
        Transactions.Txn txn = Transactions.required();
        switch (binding.behaviour.getNotificationFrequency()) {
            case FIRST_EVENT:
                if (!txn.firstTime(Arrays.asList(binding, Arrays.asList(args)))) {
                    return;
                }
                results.add(binding.behaviour.invoke(args));
                break;
            case TRANSACTION_COMMIT:
                List<Object> key = Arrays.asList(binding, args[0], args.length > 1 && args[1] instanceof QName ? args[1] : null);
                Object[] queued = args.clone();
                Runnable earlier = txn.getCommitQueue().get(key);
                if (earlier instanceof Queued) {
                    // keep the earlier arguments but the last one (e.g. the first "before", the last "after")
                    queued = ((Queued) earlier).args.clone();
                    queued[queued.length - 1] = args[args.length - 1];
                }
                txn.getCommitQueue().put(key, new Queued(binding.behaviour, queued));
                break;
            default:
                results.add(binding.behaviour.invoke(args));
        }
    }

    private static final class Queued implements Runnable {
        final JavaBehaviour behaviour;
        final Object[] args;

        Queued(JavaBehaviour behaviour, Object[] args) {
            this.behaviour = Objects.requireNonNull(behaviour);
            this.args = args;
        }

        @Override
        public void run() {
            behaviour.invoke(args);
        }
    }
}
