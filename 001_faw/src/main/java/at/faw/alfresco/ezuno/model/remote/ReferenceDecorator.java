package at.faw.alfresco.ezuno.model.remote;

import at.faw.alfresco.ezuno.common.support.ObjectPath;
import at.faw.swing.XBreadCrumb;

/**
 * Reference decorator.
 * 
 */
public interface ReferenceDecorator extends XBreadCrumb.BreadCrumbFormatter<ObjectPath>
{
    /**
     * Apply desired decoration steps to the passed reference.
     * 
     * @param reference to decorate
     * 
     * @return decorated reference.
     */
    public <T extends ElementReference> T decorate(T reference);
    
    /**
     * @param reference DataElementReference.
     * @return String path of the passed folder.
     */
    public String getDisplayPath(ElementReference reference);
    
    /**
     * @param reference to test.
     * @return boolean flag value.
     */
    public boolean isHidden(ElementReference reference);
    
    /**
     * @param reference to test.
     * @return true if the passed reference is hidden relative to the defined roots path.
     */
    public boolean isHidden(ObjectPath reference);
}
