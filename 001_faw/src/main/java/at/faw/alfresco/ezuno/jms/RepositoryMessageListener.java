/*
 * Turns JMS messages from the repository into Spring application events. onMessage drops
 * everything until a LifecycleEvent with READY arrives, and again after any other lifecycle value,
 * and also while the RemoteService is offline. It then routes on the messageType property: command
 * messages become CommandEvents filtered by recipient and sender, and node messages become
 * RepositoryNodeEvents carrying every message property. Accepted events are handed to the Spring
 * publisher on the Swing event thread, so listeners never run on the JMS delivery thread. The
 * setRemoteService setter must be called before messages arrive.
 */
package at.faw.alfresco.ezuno.jms;

import at.faw.alfresco.ezuno.application.events.CommandEvent;
import at.faw.alfresco.ezuno.application.events.EventSource;
import at.faw.alfresco.ezuno.application.events.LifecycleEvent;
import at.faw.alfresco.ezuno.application.events.RepositoryNodeEvent;
import at.faw.alfresco.ezuno.application.events.command.CommandDescriptor;
import at.faw.alfresco.ezuno.model.remote.NodeRef;
import at.faw.alfresco.ezuno.model.remote.Person;
import at.faw.alfresco.ezuno.model.remote.User;
import at.faw.alfresco.ezuno.service.RemoteService;
import at.faw.alfresco.ezuno.spring.annotation.Required;

import java.util.Enumeration;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.swing.SwingUtilities;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ApplicationEventPublisherAware;
import org.springframework.context.ApplicationListener;

public class RepositoryMessageListener implements MessageListener, ApplicationEventPublisherAware, ApplicationListener<ApplicationEvent>,
		EventSource {

	private static final Logger logger = LoggerFactory.getLogger(RepositoryMessageListener.class);

	private static final String MESSAGE_TYPE_NODE = "node";
	private static final String MESSAGE_TYPE_COMMAND = "command";

	private static final String PROP_MESSAGE_TYPE = "messageType";
	private static final String PROP_COMMAND_CMD = "command";
	private static final String PROP_COMMAND_SENDER = "sender";
	private static final String PROP_COMMAND_RECIPIENT = "recipient";
	private static final String PROP_NODE_CHANGE_TYPE = "changeType";
	private static final String PROP_NODE_REF = "nodeRef";

	private RemoteService remoteService;
	private ApplicationEventPublisher applicationEventPublisher;

	/**
	 * Each message kind can be switched off on its own; a disabled kind is logged at debug level
	 * and dropped.
	 */
	private boolean nodeMessagesEnabled = true;
	private boolean commandMessagesEnabled = true;
	/**
	 * Starts false and is switched only by onApplicationEvent or setReady.
	 */
	private boolean ready = false;

	/**
	 * Cache for getCurrentPerson, filled on the first successful lookup; in this class it is
	 * assigned nowhere else.
	 */
	private Person user;

	public void setNodeMessagesEnabled(boolean nodeMessagesEnabled) {
		this.nodeMessagesEnabled = nodeMessagesEnabled;
	}

	protected boolean isNodeMessagesEnabled() {
		return nodeMessagesEnabled;
	}

	public void setCommandMessagesEnabled(boolean commandMessagesEnabled) {
		this.commandMessagesEnabled = commandMessagesEnabled;
	}

	protected boolean isCommandMessagesEnabled() {
		return commandMessagesEnabled;
	}

	@Required
	public void setRemoteService(RemoteService remoteService) {
		this.remoteService = remoteService;
	}

	@Override
	public void onMessage(Message message) {
		if (message == null) {
			return;
		}
		if (!isReady()) {
			logger.debug("Application not ready...");
			return;
		}
		if (remoteService.isOffline()) {
			logger.debug("Repository is offline...");
			return;
		}
		try {
			// The type is compared ignoring case, so "Command" and "NODE" both match; a missing or
			// unknown type is ignored without logging.
			String type = message.getStringProperty(PROP_MESSAGE_TYPE);
			if (StringUtils.equalsIgnoreCase(type, MESSAGE_TYPE_COMMAND)) {
				logger.debug("Received command message...");
				onCommandMessage(message);
			} else if (StringUtils.equalsIgnoreCase(type, MESSAGE_TYPE_NODE)) {
				logger.debug("Received node message...");
				onNodeMessage(message);
			}
		} catch (Throwable e) {
			logger.error("Error reading received message caused by " + e.getMessage(), e);
		}
	}

	private void onCommandMessage(Message message) throws JMSException {
		if (!isCommandMessagesEnabled()) {
			logger.debug("Command messages not enabled, rejecting command message ...");
			return;
		}
		String command = message.getStringProperty(PROP_COMMAND_CMD);
		// A blank command property drops the message before the descriptor is built.
		if (StringUtils.isNotBlank(command)) {
			String recipient = message.getStringProperty(PROP_COMMAND_RECIPIENT);
			String sender = message.getStringProperty(PROP_COMMAND_SENDER);
			CommandDescriptor descriptor = createCommandDescriptor(command);
			if (descriptor == null) {
				return;
			}
			descriptor.setRecipient(recipient);
			descriptor.setSender(sender);
			CommandEvent event = new CommandEvent(this, descriptor);
			if (acceptCommandEvent(event)) {
				publishEvent(event);
			}
		}
	}

	/**
	 * Returns null when the CommandDescriptor constructor throws, which onCommandMessage treats as
	 * a message to drop.
	 */
	protected CommandDescriptor createCommandDescriptor(String command) {
		try {
			return new CommandDescriptor(command);
		} catch (Exception e) {
			logger.error("Error creating a command descriptor for command " + command, e);
		}
		return null;
	}

	/**
	 * A blank recipient addresses every user. A recipient starting with "GROUP_" passes only if
	 * the cached person has that group, and any other recipient must equal the connection's user
	 * name ignoring case, so "user1" matches "USER1". A blank sender rejects the event even when
	 * the recipient test passed.
	 */
	private boolean acceptCommandEvent(CommandEvent event) {
		if (event == null) {
			return false;
		}
		CommandDescriptor descriptor = event.getDescriptor();
		if (descriptor == null) {
			return false;
		}
		User user = remoteService.getConnectionState().getUser();
		String recipient = descriptor.getRecipient();
		if (StringUtils.isNotBlank(recipient)) {
			if (StringUtils.startsWith(recipient, "GROUP_")) {
				Person person = getCurrentPerson();
				// With no person available, for example while offline before the cache was filled,
				// a group-addressed command is rejected.
				if (person == null) {
					return false;
				} else {
					if (!person.hasGroup(recipient)) {
						return false;
					}
				}
			} else if (!StringUtils.equalsIgnoreCase(user.getUserName(), recipient)) {
				return false;
			}
		}
		String sender = descriptor.getSender();
		if (StringUtils.isBlank(sender)) {
			logger.info("No sender for command message specified, rejecting event...");
			return false;
		}
		return true;
	}

	/**
	 * While offline nothing is cached and null is returned, so a later online call retries the
	 * lookup.
	 */
	protected Person getCurrentPerson() {
		if (this.user == null) {
			if (remoteService.isOnline()) {
				this.user = remoteService.getPerson(remoteService.getConnectionState().getUser());
			}
		}
		return this.user;
	}

	private void onNodeMessage(Message message) throws JMSException {
		if (!isNodeMessagesEnabled()) {
			logger.debug("Node messages not enabled, rejecting node message ...");
			return;
		}
		String nodeRef = message.getStringProperty(PROP_NODE_REF);
		// Messages whose nodeRef is absent or fails NodeRef.isNodeRef are dropped silently.
		if (nodeRef != null && NodeRef.isNodeRef(nodeRef)) {
			// Under the JMS rules a missing int property raises NumberFormatException, which
			// onMessage logs.
			int changeType = message.getIntProperty(PROP_NODE_CHANGE_TYPE);
			if (logger.isDebugEnabled()) {
				logger.debug("Received node message with type \"" + changeType + "\" for node \"" + nodeRef + "\"");
			}
			RepositoryNodeEvent event = new RepositoryNodeEvent(this, changeType, new NodeRef(nodeRef));
			// Every property, the messageType and nodeRef included, is copied into the event as
			// its string form.
			Enumeration<String> e = message.getPropertyNames();
			while (e.hasMoreElements()) {
				String property = e.nextElement();
				String value = message.getStringProperty(property);
				event.getProperties().put(property, value);
			}
			if (acceptNodeEvent(event)) {
				publishEvent(event);
			}
		}
	}

	/**
	 * invokeLater queues the publish on the Swing event thread and returns at once, so listeners
	 * run after this method has returned.
	 */
	private void publishEvent(final ApplicationEvent event) {
		if (event == null) {
			return;
		}
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				applicationEventPublisher.publishEvent(event);
			}
		});
	}

	/**
	 * Only a null event or one without a NodeRef is refused; every other node event is published.
	 */
	private boolean acceptNodeEvent(RepositoryNodeEvent event) {
		if (event == null) {
			return false;
		}
		NodeRef reference = event.getNodeRef();
		if (reference == null) {
			return false;
		}
		return true;
	}

	@Override
	public void setApplicationEventPublisher(ApplicationEventPublisher applicationEventPublisher) {
		this.applicationEventPublisher = applicationEventPublisher;
	}

	public void setReady(boolean ready) {
		this.ready = ready;
	}

	public boolean isReady() {
		return ready;
	}

	/**
	 * Any lifecycle other than READY clears the flag, so messages are dropped again from that
	 * point on.
	 */
	@Override
	public void onApplicationEvent(ApplicationEvent event) {
		if (event instanceof LifecycleEvent) {
			LifecycleEvent.Lifecycle lifecycle = ((LifecycleEvent) event).getLifecycle();
			if (lifecycle == LifecycleEvent.Lifecycle.READY) {
				setReady(true);
			} else {
				setReady(false);
			}
		}
	}
}
