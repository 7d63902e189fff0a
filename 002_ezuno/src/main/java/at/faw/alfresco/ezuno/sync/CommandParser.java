package at.faw.alfresco.ezuno.sync;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Splits a command's text at {@link Commands#SEPARATOR} into the command name (first token) and its arguments,
 * e.g. "QUICKCHECKIN workspace://SpacesStore/x MAJOR" gives QUICKCHECKIN with two arguments. Repeated separators
 * count as one; a command without text has neither name nor arguments.
 */
public class CommandParser 
{
	private String commandName;
	private String[] arguments;

	public CommandParser(Command command) 
	{
		List<String> tokens = new ArrayList<String>();
		String text = command.getCommand();
		if (text != null) 
		{
			for (String token : StringUtils.split(text, Commands.SEPARATOR)) 
			{
				tokens.add(token);
			}
		}

		this.commandName = tokens.isEmpty() ? null : tokens.get(0);
		this.arguments = tokens.isEmpty() ? new String[0] : tokens.subList(1, tokens.size()).toArray(new String[0]);
	}

	public String getCommandName() 
	{
		return commandName;
	}

	/**
	 * Arguments count from 0, the token after the name.
	 */
	public boolean hasArgument(int index) 
	{
		return index >= 0 && index < arguments.length;
	}

	/**
	 * Null for a missing argument.
	 */
	public String getArgument(int index) 
	{
		return hasArgument(index) ? arguments[index] : null;
	}

	@Override
	public String toString() 
	{
		StringBuilder builder = new StringBuilder();
		builder.append("CommandParser [commandName=");
		builder.append(commandName);
		builder.append(", arguments=");
		builder.append(Arrays.toString(arguments));
		builder.append("]");
		return builder.toString();
	}
}
