/*
 * Alfresco CMIS item that prepares property maps with AlfrescoUtils before updating them and, like
 * the document class, answers path lookups with an empty list when the server raises a CMIS
 * runtime error.
 */
package at.faw.alfresco.ezuno.cmis.extensions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.alfresco.cmis.client.impl.AlfrescoItemImpl;
import org.alfresco.cmis.client.impl.AlfrescoUtils;
import org.apache.chemistry.opencmis.client.api.ObjectId;
import org.apache.chemistry.opencmis.client.api.ObjectType;
import org.apache.chemistry.opencmis.client.api.OperationContext;
import org.apache.chemistry.opencmis.client.runtime.SessionImpl;
import org.apache.chemistry.opencmis.commons.data.ObjectData;
import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ItemImpl extends AlfrescoItemImpl {

    private static final Logger logger = LoggerFactory.getLogger(ItemImpl.class);

    private static final long serialVersionUID = 1L;

    public ItemImpl(SessionImpl session, ObjectType objectType, ObjectData objData, OperationContext context) {
        super(session, objectType, objData, context);
    }

    /**
     * Prepares the properties with the Alfresco utilities before updating them.
     */
    @Override
    public ObjectId updateProperties(Map<String, ?> properties, boolean refresh) {
        // The item's own type is passed to the preparation, with an empty list as the third
        // argument, and the refresh flag is handed on unchanged.
        return super.updateProperties(AlfrescoUtils.preparePropertiesForUpdate(properties, getType(),
                Collections.emptyList()), refresh);
    }

    @Override
    public List<String> getPaths() {
        try {
            return super.getPaths();
        } catch (CmisRuntimeException e) {
            logger.error("Failed to get paths, caused by " + e.getMessage());
            return new ArrayList<>(0);
        }
    }

}
