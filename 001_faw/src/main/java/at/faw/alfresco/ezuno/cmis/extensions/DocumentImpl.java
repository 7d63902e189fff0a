/*
 * Alfresco CMIS document whose path lookup returns an empty list instead of failing when the
 * server raises a CMIS runtime error.
 */
package at.faw.alfresco.ezuno.cmis.extensions;

import java.util.ArrayList;
import java.util.List;

import org.alfresco.cmis.client.impl.AlfrescoDocumentImpl;
import org.apache.chemistry.opencmis.client.api.ObjectType;
import org.apache.chemistry.opencmis.client.api.OperationContext;
import org.apache.chemistry.opencmis.client.runtime.SessionImpl;
import org.apache.chemistry.opencmis.commons.data.ObjectData;
import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DocumentImpl extends AlfrescoDocumentImpl {

    private static final Logger logger = LoggerFactory.getLogger(DocumentImpl.class);

    private static final long serialVersionUID = 1L;

    public DocumentImpl(SessionImpl session, ObjectType objectType, ObjectData objData, OperationContext context) {
        super(session, objectType, objData, context);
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
