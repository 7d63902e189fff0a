/*
 * Holds the command keywords and parameter values sent as command strings, with a single space as
 * the separator between parts. All the fields are implicitly static final constants because they
 * live in an interface.
 */
package at.faw.alfresco.ezuno.sync;

public interface Commands 
{
	/**
	 * A single space character, the only separator these constants define.
	 */
	public static final String SEPARATOR 						= " ";
	
	// messages
	
	public static final String COMMAND_QUICKEDIT	 			= "QUICKEDIT";
	
	public static final String COMMAND_QUICKCHECKOUT 			= "QUICKCHECKOUT";
	public static final String COMMAND_QUICKCHECKIN				= "QUICKCHECKIN";
	/**
	 * MAJOR and MINOR are the two parameter values listed with QUICKCHECKIN.
	 */
	public static final String PARAM_QUICKCHECKIN_MAJOR			= "MAJOR";
	public static final String PARAM_QUICKCHECKIN_MINOR			= "MINOR";
	
	public static final String COMMAND_CANCEL_CHECKOUT 			= "CANCEL_CHECKOUT";
	public static final String COMMAND_SHOW 					= "SHOW";
	public static final String COMMAND_PREVIEW 					= "PREVIEW";
	public static final String COMMAND_EDIT 				 	= "EDIT";
	
	public static final String COMMAND_OPEN_REMOTE 				= "OPEN_REMOTE";		
	public static final String COMMAND_OPEN_METADATA_REMOTE 	= "OPEN_METADATA_REMOTE";		
	
	public static final String COMMAND_AVAILABLE 				= "AVAILABLE";
	public static final String COMMAND_SEARCH 					= "SEARCH";
	public static final String COMMAND_MESSAGE 					= "MESSAGE";
	public static final String COMMAND_VIEW 					= "VIEW";
	public static final String COMMAND_LOGIN 					= "LOGIN";
}
