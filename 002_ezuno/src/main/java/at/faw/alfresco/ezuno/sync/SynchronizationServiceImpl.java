/*
 * Collects repository nodes changed in a transaction and, once that transaction commits, hands
 * them to a thread pool that sends them over JMS; it also dispatches text commands through a chain
 * of executors. register(NodeRef, int) keeps a map of SyncNode objects bound to the current
 * transaction and binds this object as its listener, so afterCommit reads that map, passes its
 * values to sync and unbinds it. execute(Command) tries the executors in registration order: the
 * inner executors switch the synchronization and command flags or record which senders reported
 * themselves available in the shared cache, and DistributeExecutor, registered last by
 * afterPropertiesSet, sends the command to the JMS queue. isAvailable and getRecipients read that
 * same cache entry.
 */
package at.faw.alfresco.ezuno.sync;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;

import org.alfresco.error.AlfrescoRuntimeException;
import org.alfresco.repo.cache.SimpleCache;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.security.permissions.AccessDeniedException;
import org.alfresco.repo.transaction.AlfrescoTransactionSupport;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.security.AuthenticationService;
import org.alfresco.service.cmr.security.AuthorityService;
import org.alfresco.util.PropertyCheck;
import org.alfresco.util.transaction.TransactionListenerAdapter;
import org.alfresco.util.transaction.TransactionSupportUtil;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.jms.core.JmsTemplate;

public class SynchronizationServiceImpl extends TransactionListenerAdapter
        implements SynchronizationService, CommandService, InitializingBean {
    private static final Log logger = LogFactory.getLog(SynchronizationServiceImpl.class);

    /**
     * Transaction resource key for the map of pending SyncNode objects; the class name prefix
     * keeps it apart from resources other components bind to the same transaction.
     */
    private static final String KEY_NODES = SynchronizationServiceImpl.class.getName() + ".nodes";
    /**
     * Cache key of the set of sender names that reported themselves available; addRecipient and
     * removeRecipient replace the whole set under this key.
     */
    private static final String KEY_RECIPIENTS = SynchronizationServiceImpl.class.getName() + ".recipients";

    private NodeService nodeService;
    /**
     * Runs each SyncRunnable, so the JMS sending for synchronized nodes happens on a pool thread
     * rather than on the thread that committed.
     */
    private ThreadPoolExecutor threadExecuter;
    private JmsTemplate jmsTemplate;
    private AuthenticationService authenticationService;
    private AuthorityService authorityService;

    private SimpleCache<String, Set<String>> cache;

    /**
     * Flag that enables or disables the availability checks.
     */
    private boolean availabilityEnabled;
    /**
     * Flag that enables or disables the synchronization.
     */
    private boolean synchronizationEnabled;
    /**
     * Flag that enables or disables commands.
     */
    private boolean commandsEnabled;

    /**
     * Dispatch order for execute(Command); register appends, so executors added after
     * afterPropertiesSet come after DistributeExecutor.
     */
    private List<CommandExecutor> executors = new ArrayList<>();

    public SynchronizationServiceImpl() {
        // by default we enable synchronization
        synchronizationEnabled = true;
        // by default we enable availability checks
        availabilityEnabled    = true;
        // by default we enable commands
        commandsEnabled        = true;
    }

    public void setCache(SimpleCache<String, Set<String>> cache) {
        this.cache = cache;
    }

    @Override
    public boolean isSynchronizationEnabled() {
        return synchronizationEnabled;
    }

    public void setSynchronizationEnabled(boolean synchronizationEnabled) {
        this.synchronizationEnabled = synchronizationEnabled;
    }

    public void setAvailabilityEnabled(boolean availabilityEnabled) {
        this.availabilityEnabled = availabilityEnabled;
    }

    public boolean isAvailabilityEnabled() {
        return availabilityEnabled;
    }

    public void setCommandsEnabled(boolean commandsEnabled) {
        this.commandsEnabled = commandsEnabled;
    }

    @Override
    public boolean isCommandsEnabled() {
        return commandsEnabled;
    }

    public void setAuthenticationService(AuthenticationService authenticationService) {
        this.authenticationService = authenticationService;
    }

    public void setAuthorityService(AuthorityService authorityService) {
        this.authorityService = authorityService;
    }

    public void setJmsTemplate(JmsTemplate jmsTemplate) {
        this.jmsTemplate = jmsTemplate;
    }

    public void setNodeService(NodeService nodeService) {
        this.nodeService = nodeService;
    }

    public void setThreadExecuter(ThreadPoolExecutor threadExecuter) {
        this.threadExecuter = threadExecuter;
    }

    /**
     * Keeps one SyncNode per NodeRef per transaction, so registering the same node again returns
     * the same instance. A later change type overwrites an earlier one, except that a delete sticks
     * once set.
     */
    @Override
    public SyncNode register(NodeRef nodeRef, int changeType) {
        // The first registration in a transaction creates the map and binds this listener; later
        // calls in the same transaction find the map and skip both steps. Example: registering A
        // with another change type and then with delete leaves A at delete, and a third
        // registration still returns that same instance at delete.
        @SuppressWarnings("unchecked")
        Map<NodeRef, SyncNode> nodes = (Map<NodeRef, SyncNode>)TransactionSupportUtil.getResource(KEY_NODES);
        if(nodes == null) {
            nodes = new HashMap<>(5);
            TransactionSupportUtil.bindResource(KEY_NODES, nodes);
            AlfrescoTransactionSupport.bindListener(this);
        }

        SyncNode node = nodes.computeIfAbsent(nodeRef, n -> new SyncNode());
        // a node already registered for delete keeps its registration
        if(node.getChangeType() != SyncNode.CHANGE_TYPE_DELETE) {
            node.setNodeRef(nodeRef);
            node.setChangeType(changeType);
        }

        return node;
    }

    @Override
    public void afterCommit() {
        // afterCommit runs only after a successful commit, so nodes of a rolled-back transaction
        // are not synced here; the finally removes the map even when sync throws.
        try {
            @SuppressWarnings("unchecked")
            Map<NodeRef, SyncNode> nodes = (Map<NodeRef, SyncNode>)TransactionSupportUtil.getResource(KEY_NODES);
            if(nodes != null && !nodes.isEmpty()) {
                sync(nodes.values());
            }
        } finally {
            TransactionSupportUtil.unbindResource(KEY_NODES);
        }
    }

    @Override
    public void sync(Iterable<SyncNode> nodes) {
        // Both checks return silently, so with synchronization switched off the nodes of a
        // committed transaction are dropped, not kept for later.
        if(!isSynchronizationEnabled()){
            return;
        }

        if(nodes == null) {
            return;
        }

        // The caller does not wait for the sending; only the hand-over to the pool happens on this
        // thread.
        threadExecuter.execute(new SyncRunnable(jmsTemplate, nodes));
    }

    @Override
    public void execute(String command) {
        String currentUserName = AuthenticationUtil.getFullyAuthenticatedUser();

        /*
         * The current user is used both as sender of the command and as
         * recipient of the command's result.
         */
        execute(command, currentUserName);
    }

    @Override
    public void execute(String command, String recipient) {
        String currentUserName = AuthenticationUtil.getFullyAuthenticatedUser();

        // the current user is the sender of the command
        execute(command, currentUserName, recipient);
    }

    /**
     * Overload that lets the caller name the sender; the two shorter string overloads end here
     * with the current fully authenticated user as sender.
     */
    public void execute(String command, String sender, String recipient) {
        execute(new Command(command, sender, recipient));
    }

    @Override
    public void execute(Command command) {
        // A null command is ignored, and a command that no executor supports is left unmarked.
        if(command == null) {
            return;
        }

        // Executors are tried in list order: one returning true ends the dispatch, one returning
        // false lets later executors run too. With the built-in order, "AVAILABLE true" is
        // recorded by AvailabilityExecutor, which returns false, and is then sent by
        // DistributeExecutor if commands are enabled, while "X_SYNC_DISABLE" gets true from its
        // executor and is never sent. An exception from an executor leaves the loop and reaches
        // the caller.
        for (CommandExecutor executor : getExecutors()) {
            if(executor.supports(command)) {
                if(executor.execute(command)) {
                    command.setExecuted(true);
                    return;
                } else {
                    /*
                     * The command counts as executed, but the remaining
                     * executors still get the chance to handle it.
                     */
                    command.setExecuted(true);
                }
            }
        }
    }

    @Override
    public boolean isAvailable(String recipient) {
        if(recipient == null) {
            return false;
        }

        // With checks disabled every non-null name counts as available, even one that never
        // reported itself.
        if(isAvailabilityEnabled()) {
            return getRecipientsSet().contains(recipient);
        } else {
            // we assume that the recipient is always available.
            return true;
        }
    }

    @Override
    public String[] getRecipients() {
        // Returns a snapshot array, empty when the cache has no entry yet.
        Set<String> recipients = cache.get(KEY_RECIPIENTS);
        recipients = recipients == null ? new HashSet<String>() : recipients;
        return recipients.toArray(new String[recipients.size()]);
    }

    protected Set<String> getRecipientsSet() {
        // Returns the cache entry as is, or a new empty set when there is none; addRecipient and
        // removeRecipient copy it before changing it.
        Set<String> recipients = cache.get(KEY_RECIPIENTS);
        recipients = recipients == null ? new HashSet<String>() : recipients;
        return recipients;
    }

    /**
     * The put is required because the set is a new copy that the cache does not hold yet.
     */
    protected synchronized void addRecipient(String recipient) {
        // Read, copy, change and put run under this object's lock, so two AVAILABLE commands
        // handled at once by this instance cannot overwrite each other's change.
        Set<String> recipients = new HashSet<String>(getRecipientsSet());
        recipients.add(recipient);
        cache.put(KEY_RECIPIENTS, recipients);
    }

    /**
     * Mirrors addRecipient under the same lock; removing a name not in the set still puts an
     * unchanged copy.
     */
    protected synchronized void removeRecipient(String recipient) {
        Set<String> recipients = new HashSet<String>(getRecipientsSet());
        recipients.remove(recipient);
        cache.put(KEY_RECIPIENTS, recipients);
    }

    protected List<CommandExecutor> getExecutors() {
        return executors;
    }

    @Override
    public void register(CommandExecutor executor) {
        executors.add(executor);
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // Startup fails when one of these was not injected; the built-in executors are registered
        // only after all checks pass.
        PropertyCheck.mandatory("nodeService", "nodeService", nodeService);
        PropertyCheck.mandatory("threadExecuter", "threadExecuter", threadExecuter);
        PropertyCheck.mandatory("jmsTemplate", "jmsTemplate", jmsTemplate);
        PropertyCheck.mandatory("authenticationService", "authenticationService", authenticationService);
        PropertyCheck.mandatory("executors", "executors", executors);
        PropertyCheck.mandatory("cache", "cache", cache);

        register(new EnableCommandsExecutor());
        register(new DisableCommandsExecutor());
        register(new EnableSynchronizationExecutor());
        register(new DisableSynchronizationExecutor());
        register(new AvailabilityExecutor());

        // this executor must be the last one in the list.
        register(new DistributeExecutor());
    }

    /**
     * Base for the local executors: matches a command by name and, when flagged, lets only the
     * system user or a user with admin authority run doExecute.
     */
    protected abstract class AbstractExecutor implements CommandExecutor {

        private boolean requiresAdminPrivileges = false;

        private String commandName;

        protected AbstractExecutor(String commandName) {
            this.commandName = commandName;
        }

        public String getCommandName() {
            return commandName;
        }

        public void setRequiresAdminPrivileges(boolean requiresAdminPrivileges) {
            this.requiresAdminPrivileges = requiresAdminPrivileges;
        }

        public boolean isRequiresAdminPrivileges() {
            return requiresAdminPrivileges;
        }

        @Override
        public boolean supports(Command command) {
            // Compares the parser's command name with commandName ignoring case, so
            // "x_sync_enable" also matches X_SYNC_ENABLE.
            return StringUtils.equalsIgnoreCase(commandName, command.getParser().getCommandName());
        }

        @Override
        public boolean execute(Command command) {
            // supports is checked again because execute can be called directly; both failures
            // throw instead of returning false, so the dispatch loop in execute(Command) stops
            // there.
            if(supports(command) == false) {
                throw new AlfrescoRuntimeException("Execution of " + getCommandName()
                        + " not supported by this executor");
            } else if(isRequiresAdminPrivileges()
                    && !SynchronizationServiceImpl.this.authenticationService
                            .isCurrentUserTheSystemUser()
                    && !SynchronizationServiceImpl.this.authorityService
                            .hasAdminAuthority()) {
                throw new AccessDeniedException("Execution of " + getCommandName()
                        + " command only allowed by system or admin authority");
            } else {
                return doExecute(command);
            }
        }

        /**
         * The result decides whether execute(Command) stops (true) or goes on to later executors
         * (false).
         */
        protected abstract boolean doExecute(Command command);
    }

    protected class EnableSynchronizationExecutor extends AbstractExecutor {
        public EnableSynchronizationExecutor() {
            super("X_SYNC_ENABLE");

            // the sender must be a technical user or an alfresco administrator
            setRequiresAdminPrivileges(true);
        }

        @Override
        protected boolean doExecute(Command command) {
            // Returning true ends the dispatch, so this switch stays local and is never sent to
            // the queue.
            setSynchronizationEnabled(true);
            return true;
        }
    }

    protected class DisableSynchronizationExecutor extends AbstractExecutor {
        public DisableSynchronizationExecutor() {
            super("X_SYNC_DISABLE");

            // the sender must be a technical user or an alfresco administrator
            setRequiresAdminPrivileges(true);
        }

        @Override
        protected boolean doExecute(Command command) {
            // Only sync is affected; register still collects nodes, which afterCommit then drops
            // through sync.
            setSynchronizationEnabled(false);
            return true;
        }
    }

    protected class EnableCommandsExecutor extends AbstractExecutor {
        public EnableCommandsExecutor() {
            super("X_COMMANDS_ENABLE");

            // the sender must be a technical user or an alfresco administrator
            setRequiresAdminPrivileges(true);
        }

        @Override
        protected boolean doExecute(Command command) {
            setCommandsEnabled(true);
            return true;
        }
    }

    protected class DisableCommandsExecutor extends AbstractExecutor {
        public DisableCommandsExecutor() {
            super("X_COMMANDS_DISABLE");

            // the sender must be a technical user or an alfresco administrator
            setRequiresAdminPrivileges(true);
        }

        @Override
        protected boolean doExecute(Command command) {
            // DistributeExecutor reads this flag on every command, so from now on commands are
            // handled only locally; X_COMMANDS_ENABLE still works because its executor is tried
            // first.
            setCommandsEnabled(false);
            return true;
        }
    }

    protected class AvailabilityExecutor extends AbstractExecutor {
        public AvailabilityExecutor() {
            super("AVAILABLE");

            // no admin privileges required by default.
            setRequiresAdminPrivileges(false);
        }

        @Override
        public boolean supports(Command command) {
            // Without argument 0 the command is not handled here and, with commands enabled, is
            // only distributed.
            CommandParser parser = command.getParser();
            return super.supports(command)
                    && parser.hasArgument(0);
        }

        @Override
        protected boolean doExecute(Command command) {
            CommandParser parser = command.getParser();
            // Boolean.parseBoolean accepts only "true" in any letter case; "yes", "1" or any other
            // value removes the sender.
            boolean available = Boolean.parseBoolean(parser.getArgument(0));
            String sender = command.getSender();
            if (available) {
                addRecipient(sender);
            } else {
                removeRecipient(sender);
            }

            // Returning false lets DistributeExecutor also send the availability message.
            return false;
        }
    }

    /**
     * An implementation of the {@link CommandExecutor} that distributes the
     * command using the JMS queue.
     * <p>
     * We do not inherit from the {@link AbstractExecutor}, as we do not use the
     * command's content.
     */
    protected class DistributeExecutor implements CommandExecutor {
        @Override
        public boolean supports(Command command) {
            // Support depends only on the commands flag, not on the command's text, so while
            // enabled every command that reaches it is sent.
            return isCommandsEnabled();
        }

        @Override
        public boolean execute(Command command) throws RuntimeException {
            // Only reached when execute is called directly while commands are disabled, since
            // execute(Command) asks supports first.
            if(!supports(command)) {
                throw new AlfrescoRuntimeException("Execution of distribution commands not enabled");
            }

            if(logger.isDebugEnabled()) {
                logger.debug("Sending: " + command);
            }

            // Sent to the template's default destination on the caller's thread, unlike node
            // synchronization.
            jmsTemplate.send(new CommandMessage(command));

            // false marks the command executed without stopping the loop, so executors registered
            // after this one still run.
            return false;
        }
    }
}
