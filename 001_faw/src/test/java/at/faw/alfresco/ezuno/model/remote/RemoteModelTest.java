/*
 * Builds an ElementReference from a proxied CMIS query row and checks that the multi-valued id
 * properties cm:taggable and cm:categories come out as its tag and category lists.
 */
package at.faw.alfresco.ezuno.model.remote;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Proxy;
import java.util.List;

import org.apache.chemistry.opencmis.client.api.QueryResult;
import org.apache.chemistry.opencmis.commons.data.PropertyData;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.PropertyIdImpl;
import org.junit.jupiter.api.Test;

class RemoteModelTest {

    private static QueryResult result(PropertyData<?>... properties) {
        List<PropertyData<?>> list = List.of(properties);
        // The proxy answers getProperties with the given list and
        // getPropertyValueById("cmis:objectId") with a versioned id. Every other call returns
        // null.
        return (QueryResult) Proxy.newProxyInstance(QueryResult.class.getClassLoader(), new Class<?>[] { QueryResult.class },
                (proxy, method, args) -> "getProperties".equals(method.getName()) ? list
                        : "getPropertyValueById".equals(method.getName()) && "cmis:objectId".equals(args[0]) ? "doc;1.0" : null);
    }

    @Test
    void queryRowWithOneTagAndOneCategoryListsThem() {
        // Each property holds a single node reference, and each list comes back holding just that
        // one.
        ElementReference reference = new ElementReference(result(
                new PropertyIdImpl("cm:taggable", List.of("workspace://SpacesStore/tag-1")),
                new PropertyIdImpl("cm:categories", List.of("workspace://SpacesStore/cat-1"))), null);

        assertEquals(List.of("workspace://SpacesStore/tag-1"), reference.getTags());
        assertEquals(List.of("workspace://SpacesStore/cat-1"), reference.getCategories());
    }
}
