/*
 * Derives the file extension of a model element for action lookups.
 */
package at.faw.alfresco.ezuno.application.actions;

import at.faw.alfresco.ezuno.model.remote.ElementReference;
import at.faw.alfresco.ezuno.model.remote.Model;

import org.apache.commons.io.FilenameUtils;

/**
 * This registry context is specialized for model elements.
 */
public class ModelActionRegistryContext extends SwingActionRegistryContext<Model> {

    /**
     * Only ElementReference elements yield an extension, taken from their name: "report.pdf" gives
     * "pdf". A null element and any other model give null.
     */
    @Override
    protected String elementToExtension(Model element) {
        if (element == null) {
            return null;
        }
        if (element instanceof ElementReference) {
            String fileName = ((ElementReference) element).getName();
            return FilenameUtils.getExtension(fileName);
        }
        return null;
    }
}
