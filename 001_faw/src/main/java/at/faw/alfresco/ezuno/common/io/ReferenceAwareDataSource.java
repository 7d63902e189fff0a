package at.faw.alfresco.ezuno.common.io;

import at.faw.alfresco.ezuno.model.remote.ElementReference;

import javax.activation.DataSource;

/**
 * 
 * <p>
 * Datasource which reference the origin reference if it was loaded from a remote source (such as alfresco).
 * </p>
 *
 */
public interface ReferenceAwareDataSource extends DataSource {

    /**
     *
     * @return Reference for the content as {@link ElementReference}
     */
    ElementReference getReference();
}
