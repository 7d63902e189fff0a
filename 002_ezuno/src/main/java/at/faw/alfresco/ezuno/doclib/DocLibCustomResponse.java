/*
 * Builds a small map saying whether the command service is available for the current user and
 * whether counting is switched on, for inclusion in a DocLib response. The service and the flag
 * are injected through setters, and populate reads both on every call.
 */
package at.faw.alfresco.ezuno.doclib;

import at.faw.alfresco.ezuno.sync.CommandService;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import org.alfresco.repo.jscript.app.CustomResponse;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Reports the current status of the command service
 */
public class DocLibCustomResponse implements CustomResponse {
	private static Log logger = LogFactory.getLog(DocLibCustomResponse.class);
	
	private CommandService commandService;
	private boolean countingEnabled;
	
	public void setCommandService(CommandService commandService) {
		this.commandService = commandService;
	}
	
	public CommandService getCommandService() {
		return commandService;
	}
	
	public void setCountingEnabled(boolean countingEnabled) {
		this.countingEnabled = countingEnabled;
	}
	
	public boolean isCountingEnabled() {
		return this.countingEnabled;
	}
	
	/* (non-Javadoc)
	 * @see org.alfresco.repo.jscript.app.CustomResponse#populate()
	 */
	@Override
	public Serializable populate() {
		try {
			CommandService commandService = getCommandService();
			// Without a service nothing is reported, and the caller gets null instead of a map.
			if (commandService == null) {
				return null;
			}
			
			// Insertion order is kept, so "available" comes before "counting" in the output.
			Map<String, Serializable> jsonObj = new LinkedHashMap<String, Serializable>(1);
			// Availability is checked for the fully authenticated user, not for any run-as user.
			String user = AuthenticationUtil.getFullyAuthenticatedUser();
			jsonObj.put("available", commandService.isAvailable(user));
			jsonObj.put("counting", isCountingEnabled());
			return (Serializable) jsonObj;
		} catch (Exception e) {
			logger.warn("Could not add custom command response to DocLib webscript", e);
			return null;
		}
	}
}
