/*
 * Defines the viewer contract for repository elements: open takes an element reference plus
 * free-form parameters, and getControl returns the Swing component.
 */
package at.faw.alfresco.ezuno.application.ui.components.viewer.repository;

import at.faw.alfresco.ezuno.application.ui.components.viewer.Viewer;
import at.faw.alfresco.ezuno.model.remote.ElementReference;

import java.util.Map;

import javax.swing.JComponent;

public interface RepositoryViewer extends Viewer {

    void open(ElementReference reference, Map<String, Object> parameters);
    
    @Override
    JComponent getControl();
}
