package at.faw.alfresco.ezuno.model.remote;

import java.util.HashMap;
import java.util.Map;

/**
 * Base type of the models that stand for one repository object: the object's identity plus its
 * properties by id (e.g. "cmis:name", "faw:primaryParent").
 */
public abstract class IdentityModel extends Model {

    private final Identity identity;
    private final Map<String, Object> properties = new HashMap<>();

    public IdentityModel(Identity identity) {
        this.identity = identity;
    }

    public Identity getIdentity() {
        return identity;
    }

    /**
     * @return the properties; the map is the model's own, so changes go into the model.
     */
    public Map<String, Object> getProperties() {
        return properties;
    }

    /**
     * @return the value of the property or null if the property is not set.
     */
    public Object getProperty(String id) {
        return properties.get(id);
    }

    public void setProperty(String id, Object value) {
        properties.put(id, value);
    }
}
