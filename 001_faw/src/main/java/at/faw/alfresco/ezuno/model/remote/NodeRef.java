package at.faw.alfresco.ezuno.model.remote;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * NodeRef parse support and utilities.
 */
public class NodeRef implements Serializable 
{
    /** For serialization. */
    private static final long serialVersionUID = 1L;
    /** Default store type. */
    public static final String STORE_TYPE_WORKSPACE = "workspace";
    /** Default store id. */
    public static final String STORE_ID_SPACESSTORE = "SpacesStore";
    /** NodeRef Regex. */
    private static final Pattern NODE_REF_PATTERN = Pattern.compile(".+://.+/.+");
    /** Separators for URLs. */
    public static final String URI_STORE_SEPARATOR = "://";
    /** Separators for URLs. */
    public static final String URI_PATH_SEPARATOR = "/";
    /** Separators for URLs. */
    public static final String URI_VERSION_SEPARATOR = ";";
    /** Store type. */
    private String storeType;
    /** Store id. */
    private String storeId;
    /** Node id. */
    private String nodeId;

    /**
     * Standard constructor.
     * 
     * @param storeType type of the store. For example workspace.
     * @param storeId id of the store. For example SpacesStore.
     * @param nodeId id of the node.
     */
    public NodeRef(String storeType, String storeId, String nodeId)
    {
        this.storeType = storeType;
        this.storeId = storeId;
        this.nodeId = nodeId;
    }

    /**
     * Creates a NodeRef from a String.
     * 
     * @param nodeRef NodeRef.
     */
    public NodeRef(String nodeRef) 
    {
        this.nodeId = StringUtils.substringAfterLast(nodeRef, URI_PATH_SEPARATOR);
        String storeRef = StringUtils.substringBeforeLast(nodeRef, URI_PATH_SEPARATOR);
        this.storeId = StringUtils.substringAfterLast(storeRef, URI_STORE_SEPARATOR);
        this.storeType = StringUtils.substringBeforeLast(storeRef, URI_STORE_SEPARATOR);
    }

    /**
     * @return the storeType
     */
    public String getStoreType() 
    {
        return storeType;
    }

    /**
     * @return the storeId
     */
    public String getStoreId() 
    {
        return storeId;
    }

    /**
     * @return the nodeId
     */
    public String getNodeId() 
    {
        return nodeId;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        
        sb.append(getStoreType());
        sb.append(URI_STORE_SEPARATOR);
        sb.append(getStoreId());
        sb.append(URI_PATH_SEPARATOR);
        sb.append(getNodeId());
        
        return sb.toString();
    }
    
    @Override
    public boolean equals(Object obj) 
    {
        if (obj == null) 
        { 
            return false; 
        }
        if (obj == this) 
        { 
            return true; 
        }
        // Requires the exact class, so a subclass instance never equals a NodeRef and equals stays
        // symmetric.
        if (obj.getClass() != getClass()) 
        {
            return false;
        }
        NodeRef rhs = (NodeRef) obj;
        return new EqualsBuilder()
                      .append(storeType, rhs.getStoreType())
                      .append(storeId, rhs.getStoreId())
                      .append(nodeId, rhs.getNodeId())
                      .isEquals();
    }

    @Override
    public int hashCode() 
    {
        // Hashes the same three fields that equals compares, so equal references always share a
        // hash code.
        return new HashCodeBuilder(17, 37)
                      .append(storeType)
                      .append(storeId)
                      .append(nodeId)
                      .toHashCode();
    }
    
    /**
     * @param nodeRef NodeRef
     * 
     * @return true if string fullfilles the nodeRef format.
     */
    public static boolean isNodeRef(String nodeRef)
    {
        if(nodeRef == null)
        {
            return false;
        }
        
        // The whole string must match: non-empty text, then "://", then text, then a later "/".
        // Bare ids and plain paths fail.
        Matcher matcher = NODE_REF_PATTERN.matcher(nodeRef);
        return matcher.matches();
    }

    /**
     * Parses a nodeId or nodeRef as nodeRef, if the passed string is a noderef, 
     * the noderef is returned otherwise a new noderef with the default store and
     * stripped version information is returned.
     * 
     * @param value String
     *
     * @return nodeRef 
     */
    public static NodeRef parseNodeRef(String value)
    {
        // Null becomes empty and surrounding whitespace is dropped before the format check.
        value = StringUtils.trimToEmpty(value);
        
        if(isNodeRef(value))
        {
            NodeRef nodeRef = new NodeRef(value);
            String nodeId = nodeRef.getNodeId();
            
            if(StringUtils.contains(nodeId, URI_VERSION_SEPARATOR))
            {
                // Strip version suffix.
                nodeId = StringUtils.substringBefore(nodeId, URI_VERSION_SEPARATOR);
            }
            
            return new NodeRef(nodeRef.getStoreType(), nodeRef.getStoreId(), nodeId);
        }
        
        // path often appears as nodeId
        String nodeId = value;

        if(StringUtils.contains(nodeId, URI_PATH_SEPARATOR))
        {
            nodeId = StringUtils.substringAfterLast(value, URI_PATH_SEPARATOR);
        }
        
        if(StringUtils.contains(nodeId, URI_VERSION_SEPARATOR))
        {
            nodeId = StringUtils.substringBefore(nodeId, URI_VERSION_SEPARATOR);
        }

        return new NodeRef(STORE_TYPE_WORKSPACE, STORE_ID_SPACESSTORE, nodeId);
    }
}
