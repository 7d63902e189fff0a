package at.faw.alfresco.ezuno.application.events.command;

import at.faw.alfresco.ezuno.application.BaseApplication;
import at.faw.alfresco.ezuno.model.remote.User;
import at.faw.application.ResourceMap;

import javax.swing.JOptionPane;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract superclass of all commands. Validates command descriptor and calls abstract {@code onExecute} method for further
 * execution. Allows to configure the minimum and maximum number of arguments to make command validation easier.
 * 
 * @see Command#execute(CommandDescriptor)
 */
public abstract class AbstractCommand implements Command {
	private static final Logger logger = LoggerFactory.getLogger(AbstractCommand.class);
	
	/**
	 * Any negative limit disables the check on that side.
	 */
	private int minArguments;
	private int maxArguments;
	public enum Confirmation {
		NEVER, ALWAYS, UNAUTHORIZED_SENDER;
	}
	/**
	 * Every constructor overwrites this, so the initial value only shows the default.
	 */
	private Confirmation confirmation = Confirmation.UNAUTHORIZED_SENDER;
	
	/**
	 * Default constructor which sets minimum and maximum number of arguments to expect for a specific command. Values below 0 to
	 * disable checks on that side.
	 * This constructor uses a default confirmation level of {@link Confirmation#UNAUTHORIZED_SENDER}.
	 * 
	 * @param minArguments
	 *        The minimum number of arguments.
	 * @param maxArguments
	 *        The maximum number of arguments.
	 */
	public AbstractCommand(int minArguments, int maxArguments) {
		this(minArguments, maxArguments, Confirmation.UNAUTHORIZED_SENDER);
	}
	
	/**
	 * Default constructor which sets minimum and maximum number of arguments to expect for a specific command. Values below 0 to
	 * disable checks on that side.
	 * 
	 * @param minArguments
	 *        The minimum number of arguments.
	 * @param maxArguments
	 *        The maximum number of arguments.
	 * @param confirmation
	 *        The confirmation level.
	 */
	public AbstractCommand(int minArguments, int maxArguments, Confirmation confirmation) {
		this.minArguments = minArguments;
		this.maxArguments = maxArguments;
		this.confirmation = confirmation;
	}
	
	/**
	 * Allows to set behaviour regarding confirmation dialogs.
	 * 
	 * @param confirmation
	 *        The confirmation level.
	 */
	public void setConfirmation(Confirmation confirmation) {
		this.confirmation = confirmation;
	}
	
	/**
	 * onExecute runs only after validation passes. A declined confirmation returns quietly, while
	 * invalid arguments throw.
	 */
	@Override
	public void execute(CommandDescriptor descriptor) {
		if (validate(descriptor)) {
			onExecute(descriptor);
		}
	}
	
	/**
	 * Structural checks throw before any dialog appears, so a malformed descriptor never prompts
	 * the user.
	 */
	protected boolean validate(CommandDescriptor descriptor) {
		if (descriptor == null) {
			throw new IllegalArgumentException("No descriptor specified");
		}
		String[] arguments = descriptor.getArguments();
		if (arguments == null) {
			throw new IllegalArgumentException("Arguments must not be null");
		}
		
		// Example: with min 1 and max 2, zero or three arguments throw; a limit of -1 skips that
		// side.
		if (minArguments > -1 && arguments.length < minArguments) {
			throw new IllegalArgumentException(
					"Not less than " + minArguments + " arguments must be provided for the " + descriptor.getCommandName()
							+ " command");
		}
		if (maxArguments > -1 && arguments.length > maxArguments) {
			throw new IllegalArgumentException(
					"Not more than " + maxArguments + " arguments must be provided for the " + descriptor.getCommandName()
							+ " command");
		}
		
		String sender = descriptor.getSender();
		// ALWAYS prompts every time, and UNAUTHORIZED_SENDER prompts unless the sender matches the
		// current user. NEVER skips the prompt.
		if (confirmation == Confirmation.ALWAYS
				|| (confirmation == Confirmation.UNAUTHORIZED_SENDER && !isAuthorizedSender(sender))) {
			// A blank sender is shown as UNKNOWN in both the dialog and the log.
			if (StringUtils.isBlank(sender)) {
				sender = "UNKNOWN";
			}
			String command = descriptor.getCommandName();
			String commandDescription = descriptor.getDescription();
			// args[0] is the sender; args[1] is the description, or the command name when there is
			// none.
			Object[] args = { StringUtils.isBlank(sender) ? "UNKNOWN" : sender, commandDescription == null ? command
					: commandDescription };
			ResourceMap resourceMap = getResourceMap();
			String title = resourceMap.getString("confirmCommandExecutionDialog.title", args);
			String message = resourceMap.getString("confirmCommandExecutionDialog.message", args);
			
			// This modal dialog blocks the calling thread until the user answers. Closing it
			// counts as a rejection.
			int result = JOptionPane.showConfirmDialog(BaseApplication.getInstance().getActiveWindow().getControl(), message,
					title, JOptionPane.YES_NO_OPTION);
			if (result != JOptionPane.YES_OPTION) {
				logger.info("Execution of command {} for sender {} was rejected", command, sender);
				return false;
			}
		}
		return true;
	}
	
	protected ResourceMap getResourceMap() {
		return BaseApplication.getInstance().getContext().getResourceMap();
	}
	
	/**
	 * A sender is authorized only if it equals the current user's name, ignoring case. A blank
	 * sender or no current user fails.
	 */
	protected boolean isAuthorizedSender(String sender) {
		if (StringUtils.isBlank(sender)) {
			return false;
		}
		User user = getCurrentUser();
		if (user == null) {
			return false;
		}
		if (!StringUtils.equalsIgnoreCase(user.getUserName(), sender)) {
			return false;
		}
		return true;
	}
	
	protected User getCurrentUser() {
		return BaseApplication.getInstance().getCurrentUser();
	}
	
	protected abstract void onExecute(CommandDescriptor descriptor);
	
}
