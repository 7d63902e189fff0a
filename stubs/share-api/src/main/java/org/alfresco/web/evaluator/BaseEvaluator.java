/*
 * Stand-in: the web UI's evaluator base class (the web UI server is not served). An evaluator decides from a
 * node's JSON whether an action or indicator applies; getJSONValue walks a dotted path, whose keys may hold a colon
 * (e.g. "node.properties.faw:primaryParent").
 */
package org.alfresco.web.evaluator;

import org.json.simple.JSONObject;

public abstract class BaseEvaluator {

    public abstract boolean evaluate(JSONObject jsonObject);

    /** Returns the value at the dotted path, or null when a step of it is missing or not an object. */
    public Object getJSONValue(JSONObject jsonObject, String path) {
        Object value = jsonObject;
        for (String key : path.split("\\.")) {
            if (!(value instanceof JSONObject)) {
                return null;
            }
            value = ((JSONObject) value).get(key);
        }
        return value;
    }
}
