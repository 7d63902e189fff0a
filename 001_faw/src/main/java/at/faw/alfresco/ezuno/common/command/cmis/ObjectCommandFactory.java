/*
 * Specializes the command factory for CMIS objects: the given function maps a CmisObject to a
 * command that returns CmisObjects.
 */
package at.faw.alfresco.ezuno.common.command.cmis;

import at.faw.alfresco.ezuno.common.command.Command;
import at.faw.alfresco.ezuno.common.command.CommandFactory;

import java.util.function.Function;

import org.apache.chemistry.opencmis.client.api.CmisObject;

public class ObjectCommandFactory extends CommandFactory<CmisObject, CmisObject> {

  public ObjectCommandFactory(
      Function<CmisObject, Command<CmisObject>> function) {
    super(function);
  }

}
