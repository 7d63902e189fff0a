/*
 * Holds the upper-case command names used as registry keys, and builds command descriptors by
 * filling a format template. CommandRegistry upper-cases names on lookup, so the case of a name
 * does not matter there.
 */
package at.faw.alfresco.ezuno.application.events.command;

/**
 * Utility class to store command names as constants and to create easy to use descriptors from String templates.
 * 
 * @see CommandDescriptor
 * @see Command
 */
public abstract class Commands {
	public static final String COMMAND_QUICKEDIT = "QUICKEDIT";
	public static final String COMMAND_QUICKCHECKOUT = "QUICKCHECKOUT";
	public static final String COMMAND_QUICKCHECKIN = "QUICKCHECKIN";
	public static final String COMMAND_CANCEL_CHECKOUT = "CANCEL_CHECKOUT";
	public static final String COMMAND_SHOW = "SHOW";
	public static final String COMMAND_PREVIEW = "PREVIEW";
	public static final String COMMAND_EDIT = "EDIT";
	public static final String COMMAND_OPEN_REMOTE = "OPEN_REMOTE";
	public static final String COMMAND_OPEN_METADATA_REMOTE = "OPEN_METADATA_REMOTE";
	public static final String COMMAND_AVAILABLE = "AVAILABLE";
	public static final String COMMAND_SEARCH = "SEARCH";
	public static final String COMMAND_MESSAGE = "MESSAGE";
	public static final String COMMAND_VIEW = "VIEW";
	public static final String COMMAND_LOGIN = "LOGIN";
	
	/**
	 * The single %s receives the first argument. For example,
	 * createDescriptor(TEMPLATE_COMMAND_AVAILABLE, "x") formats the text "AVAILABLE x".
	 */
	public static final String TEMPLATE_COMMAND_AVAILABLE = COMMAND_AVAILABLE + " %s";
	
	/**
	 * String.format throws if arguments are missing for the template's specifiers and ignores
	 * extra ones. Splitting the formatted text into a name and arguments is left to the
	 * CommandDescriptor constructor.
	 */
	public static CommandDescriptor createDescriptor(String template, Object... args) {
		String command = String.format(template, args);
		return new CommandDescriptor(command);
	}
}
