/*
 * Alfresco CMIS object factory that turns server object data into this package's document, folder
 * and item classes and leaves every other base type to the Alfresco superclass. initialize stores
 * the session these objects are built with, so it must run before convertObject.
 */
package at.faw.alfresco.ezuno.cmis.extensions;

import java.util.Map;

import org.alfresco.cmis.client.impl.AlfrescoObjectFactoryImpl;
import org.apache.chemistry.opencmis.client.api.CmisObject;
import org.apache.chemistry.opencmis.client.api.ObjectType;
import org.apache.chemistry.opencmis.client.api.OperationContext;
import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.client.runtime.SessionImpl;
import org.apache.chemistry.opencmis.commons.data.ObjectData;
import org.apache.chemistry.opencmis.commons.enums.BaseTypeId;

public class ObjectFactory extends AlfrescoObjectFactoryImpl {

    private static final long serialVersionUID = 1L;

    /**
     * Stored in initialize; getSession casts it to SessionImpl, which throws a ClassCastException
     * for any other Session implementation.
     */
    private Session session;

    @Override
    public void initialize(Session session, Map<String, String> parameters) {
        this.session = session;
        super.initialize(session, parameters);
    }

    protected SessionImpl getSession() {
        return (SessionImpl) this.session;
    }

    @Override
    public CmisObject convertObject(ObjectData objectData, OperationContext context) {
        if (objectData == null) {
            throw new IllegalArgumentException("Object data is null!");
        }

        // A type that cannot be resolved, or one without a base type, yields null rather than an
        // exception.
        ObjectType type = getTypeFromObjectData(objectData);
        // type not found, return null
        if (type == null) {
            return null;
        }

        // get the base type
        BaseTypeId baseTypeId = type.getBaseTypeId();
        if (baseTypeId == null) {
            return null;
        }

        // instantiate the CmisObject depending on the base type
        switch (baseTypeId) {
        case CMIS_DOCUMENT:
            return new DocumentImpl(getSession(), type, objectData, context);
        case CMIS_FOLDER:
            return new FolderImpl(getSession(), type, objectData, context);
        case CMIS_ITEM:
            return new ItemImpl((SessionImpl) this.session, type, objectData, context);
        default:
            // Other base types, such as policies or relationships, keep the superclass behaviour.
            return super.convertObject(objectData, context);
        }
    }

}
