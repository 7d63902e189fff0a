package at.faw.alfresco.ezuno.model.remote;

import java.util.Set;

import org.apache.chemistry.opencmis.client.api.QueryResult;
import org.apache.chemistry.opencmis.client.api.Relationship;
import org.apache.chemistry.opencmis.commons.PropertyIds;

/**
 * Models a relationship reference.
 * 
 */
public class RelationshipReference extends ElementReference
{
    /** Source id. */
    private String sourceId;
    /** Target id. */
    private String targetId;

    /**
     * Creates a new relationship reference.
     * 
     * @param object Relationship.
     */
    public RelationshipReference(Relationship object)
    {
        super(object);
        // Both ids are cast to String and stay null when the relationship lacks the property. The
        // setters are protected, so the ids are fixed after construction except by subclasses.
        setSourceId((String) object.getPropertyValue(PropertyIds.SOURCE_ID));
        setTargetId((String) object.getPropertyValue(PropertyIds.TARGET_ID));
    }

    /**
     * Creates a new RelationshipReference based on a QueryResult.
     * 
     * @param result CMIS Query QueryResult.
     * @param aspects aspects of queried result.
     */
    public RelationshipReference(QueryResult result, Set<String> aspects)
    {
        super(result, aspects);
        // Source and target are only available when the query result carries those properties;
        // otherwise the ids stay null.
        setSourceId((String) result.getPropertyValueById(PropertyIds.SOURCE_ID));
        setTargetId((String) result.getPropertyValueById(PropertyIds.TARGET_ID));
    }

    /**
     * @return the sourceId
     */
    public String getSourceId()
    {
        return sourceId;
    }

    /**
     * @param sourceId the sourceId to set
     */
    protected void setSourceId(String sourceId)
    {
        this.sourceId = sourceId;
    }

    /**
     * @return the targetId
     */
    public String getTargetId()
    {
        return targetId;
    }

    /**
     * @param targetId the targetId to set
     */
    protected void setTargetId(String targetId)
    {
        this.targetId = targetId;
    }
}
