package at.faw.alfresco.ezuno.application.events.command;

import at.faw.alfresco.ezuno.application.BaseApplication;
import at.faw.application.ResourceMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Describes one command of the command bus: a command name plus its arguments, together with the
 * sender and the recipient of the command. The command line form is {@code NAME arg arg ...}: the
 * parts are separated by white space, an argument that is empty or holds white space, a quote or a
 * backslash is written in double quotes, where a backslash escapes the next character. For example
 * {@code SEARCH fulltext "annual report" ""} has the arguments {@code fulltext},
 * {@code annual report} and an empty one.
 * 
 * @see Command
 * @see CommandRegistry
 */
public class CommandDescriptor {
	private String commandName;
	private String[] arguments = new String[0];
	private String sender;
	private String recipient;
	/**
	 * Runtime commands need a running (online) application; see {@link #setRuntime(boolean)}.
	 */
	private boolean runtime = true;
	
	/**
	 * Parses a command line.
	 * 
	 * @param command
	 *        The command line, e.g. {@code QUICKCHECKIN workspace://SpacesStore/1234 MAJOR}.
	 * @throws IllegalArgumentException
	 *         if the command is blank or has an unterminated quote.
	 */
	public CommandDescriptor(String command) {
		this(parse(command));
	}
	
	/**
	 * Creates a descriptor of already separated parts: the first is the command name, the others
	 * are the arguments.
	 * 
	 * @param segments
	 *        The command name followed by the arguments.
	 */
	public CommandDescriptor(String[] segments) {
		if (segments == null || segments.length == 0 || StringUtils.isBlank(segments[0])) {
			throw new IllegalArgumentException("No command name specified");
		}
		this.commandName = segments[0].trim();
		this.arguments = Arrays.copyOfRange(segments, 1, segments.length);
	}
	
	/**
	 * Splits a command line into its parts (see the class comment for the quoting rules).
	 */
	protected static String[] parse(String command) {
		if (StringUtils.isBlank(command)) {
			throw new IllegalArgumentException("No command specified");
		}
		List<String> parts = new ArrayList<>();
		StringBuilder current = null;
		boolean quoted = false;
		for (int i = 0; i < command.length(); i++) {
			char c = command.charAt(i);
			if (quoted) {
				if (c == '\\' && i + 1 < command.length()) {
					current.append(command.charAt(++i));
				} else if (c == '"') {
					quoted = false;
				} else {
					current.append(c);
				}
			} else if (Character.isWhitespace(c)) {
				if (current != null) {
					parts.add(current.toString());
					current = null;
				}
			} else {
				if (current == null) {
					current = new StringBuilder();
				}
				if (c == '"') {
					quoted = true;
				} else {
					current.append(c);
				}
			}
		}
		if (quoted) {
			throw new IllegalArgumentException("Unterminated quote in command: " + command);
		}
		if (current != null) {
			parts.add(current.toString());
		}
		return parts.toArray(new String[parts.size()]);
	}
	
	/**
	 * Writes one part of a command line, quoted where needed. A null argument is written as an
	 * empty one.
	 */
	protected static String quote(String argument) {
		if (argument == null || argument.isEmpty()) {
			return "\"\"";
		}
		boolean plain = true;
		for (int i = 0; i < argument.length() && plain; i++) {
			char c = argument.charAt(i);
			plain = !Character.isWhitespace(c) && c != '"' && c != '\\';
		}
		if (plain) {
			return argument;
		}
		StringBuilder sb = new StringBuilder("\"");
		for (int i = 0; i < argument.length(); i++) {
			char c = argument.charAt(i);
			if (c == '"' || c == '\\') {
				sb.append('\\');
			}
			sb.append(c);
		}
		return sb.append('"').toString();
	}
	
	/**
	 * @return The command line of this descriptor, which parses back to the same name and
	 *         arguments.
	 */
	public String getCommand() {
		StringBuilder sb = new StringBuilder(commandName);
		for (String argument : arguments) {
			sb.append(' ').append(quote(argument));
		}
		return sb.toString();
	}
	
	public String getCommandName() {
		return commandName;
	}
	
	/**
	 * @return The arguments, never null.
	 */
	public String[] getArguments() {
		return arguments;
	}
	
	/**
	 * @return The argument at the index or null if there is none.
	 */
	public String getArgument(int index) {
		return index >= 0 && index < arguments.length ? arguments[index] : null;
	}
	
	public boolean hasArguments() {
		return arguments.length > 0;
	}
	
	/**
	 * Replaces the arguments; each value is taken as its string form, null stays null.
	 */
	public void setArguments(Object... arguments) {
		if (arguments == null) {
			this.arguments = new String[0];
			return;
		}
		this.arguments = new String[arguments.length];
		for (int i = 0; i < arguments.length; i++) {
			this.arguments[i] = arguments[i] == null ? null : arguments[i].toString();
		}
	}
	
	public String getSender() {
		return sender;
	}
	
	public void setSender(String sender) {
		this.sender = sender;
	}
	
	public String getRecipient() {
		return recipient;
	}
	
	public void setRecipient(String recipient) {
		this.recipient = recipient;
	}
	
	public boolean isRuntime() {
		return runtime;
	}
	
	/**
	 * @param runtime
	 *        A {@code false} value if the command can be executed before the application is online
	 *        (e.g. LOGIN).
	 */
	public void setRuntime(boolean runtime) {
		this.runtime = runtime;
	}
	
	/**
	 * @return The title from the application resources ({@code command.NAME.title}), else the
	 *         command name.
	 */
	public String getTitle() {
		String title = getResourceString("title");
		return title != null ? title : commandName;
	}
	
	/**
	 * @return The description from the application resources ({@code command.NAME.description}),
	 *         else the title.
	 */
	public String getDescription() {
		String description = getResourceString("description");
		return description != null ? description : getTitle();
	}
	
	protected String getResourceString(String type) {
		BaseApplication application = BaseApplication.getInstance();
		if (application == null) {
			return null;
		}
		ResourceMap resourceMap = application.getContext().getResourceMap();
		return StringUtils.trimToNull(resourceMap.getString(StringUtils.join(new String[] { "command.",
				StringUtils.upperCase(commandName), ".", type })));
	}
	
	@Override
	public String toString() {
		return "CommandDescriptor [command=" + getCommand() + ", sender=" + sender + ", recipient=" + recipient
				+ ", runtime=" + runtime + "]";
	}
}
