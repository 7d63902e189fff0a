/*
 * Element reference for a CMIS item, built from a fetched Item or from a query row. It counts as
 * virtual exactly when it is a link.
 */
package at.faw.alfresco.ezuno.model.remote;

import java.util.Set;

import org.apache.chemistry.opencmis.client.api.Item;
import org.apache.chemistry.opencmis.client.api.QueryResult;

public class ItemReference extends ElementReference {

    public ItemReference(Item object) {
        super(object);
    }

    public ItemReference(QueryResult result, Set<String> aspects) {
        super(result, aspects);
    }

    @Override
    public boolean isVirtual() {
        return isLink();
    }
    
}
