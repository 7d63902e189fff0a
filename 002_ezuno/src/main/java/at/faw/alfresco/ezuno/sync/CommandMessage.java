/*
 * Turns a Command into a JMS text message for Spring's JmsTemplate, carrying the command, sender
 * and recipient only as string properties, with no body text.
 */
package at.faw.alfresco.ezuno.sync;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.springframework.jms.core.MessageCreator;

public class CommandMessage implements MessageCreator
{
	private Command command;
	
	public CommandMessage(Command command) 
	{
		this.command = command;
	}

	@Override
	public Message createMessage(Session session) throws JMSException 
	{
		TextMessage message = session.createTextMessage();
		
		// The value "command" tells receivers this is a command; SyncNodeMessage sets "node" under
		// the same property name.
		message.setStringProperty(SynchronizationService.PROP_MESSAGE_TYPE, "command");
		
		message.setStringProperty(Command.PROP_COMMAND, command.getCommand());
		message.setStringProperty(Command.PROP_SENDER, command.getSender());
		message.setStringProperty(Command.PROP_RECIPIENT, command.getRecipient());
		
		return message;
	}
}
