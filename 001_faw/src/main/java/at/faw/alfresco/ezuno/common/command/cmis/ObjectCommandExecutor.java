package at.faw.alfresco.ezuno.common.command.cmis;

import at.faw.alfresco.ezuno.common.command.CommandExecutor;

import org.apache.chemistry.opencmis.client.api.CmisObject;

/**
 * {@link CommandExecutor} for commands operating on {@link CmisObject}s.
 *
 */
public class ObjectCommandExecutor extends CommandExecutor<CmisObject> {
}
