/*
 * A named category whose identity wraps a CMIS object id; it can be built from a CMIS object, from
 * a query result row or from plain strings, and every route ends in the id-and-name constructor.
 */
package at.faw.alfresco.ezuno.model.remote;

import org.apache.chemistry.opencmis.client.api.CmisObject;
import org.apache.chemistry.opencmis.client.api.QueryResult;
import org.apache.chemistry.opencmis.commons.PropertyIds;

public class Category extends IdentityModel {

    private String name;

    public Category(CmisObject object) {
        this(object.getId(), object.getName());
    }

    public Category(QueryResult result) {
        // Reads the id and name from the row's standard object-id and name properties; the casts
        // throw ClassCastException if either value is not a String.
        this((String)result.getPropertyValueById(PropertyIds.OBJECT_ID), (String)result.getPropertyValueById(PropertyIds.NAME));
    }

    public Category(String id, String name) {
        super(Identity.create(id));
        setName(name);
    }

    protected void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }
}
