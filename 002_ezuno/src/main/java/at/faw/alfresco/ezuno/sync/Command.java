/*
 * Holds one command string with its sender and recipient, a parser built for this command, and an
 * executed flag that callers set after running it. CommandMessage reads the three strings to build
 * a JMS message.
 */
package at.faw.alfresco.ezuno.sync;

public class Command 
{
	public static final String PROP_COMMAND 					= "command";		
	public static final String PROP_SENDER 						= "sender";	
	public static final String PROP_RECIPIENT 					= "recipient";	
	
	private String command;
	private String sender;
	private String recipient;
	
	private CommandParser parser;
	
	/**
	 * Starts false and changes only through setExecuted.
	 */
	private boolean executed;

	public Command(String command, String sender, String recipient) 
	{
		this.command = command;
		this.sender = sender;
		this.recipient = recipient;
				
		// The parser is created once and given this instance, so each command owns its own parser;
		// toString prints it as well.
		this.parser = new CommandParser(this);
	}

	public String getCommand() 
	{
		return command;
	}

	public String getSender() 
	{
		return sender;
	}

	public String getRecipient() 
	{
		return recipient;
	}

	public CommandParser getParser() 
	{
		return parser;
	}

	public void setExecuted(boolean executed) 
	{
		this.executed = executed;
	}

	public boolean isExecuted() 
	{
		return executed;
	}

	@Override
	public String toString() 
	{
		StringBuilder builder = new StringBuilder();
		builder.append("Command [command=");
		builder.append(command);
		builder.append(", sender=");
		builder.append(sender);
		builder.append(", recipient=");
		builder.append(recipient);
		builder.append(", parser=");
		builder.append(parser);
		builder.append(", executed=");
		builder.append(executed);
		builder.append("]");
		return builder.toString();
	}
}
