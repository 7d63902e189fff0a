/*
 * Stand-in: the repository's document library custom response (the repository host is not served): a JSON object
 * with one entry per configured CustomResponse, by key.
 */
package org.alfresco.repo.jscript;

import java.io.Serializable;
import java.util.Map;

import org.alfresco.repo.jscript.app.CustomResponse;
import org.json.JSONObject;

public class SlingshotDocLibCustomResponse extends BaseScopableProcessorExtension {

    private Map<String, Object> customResponses;

    public void setCustomResponses(Map<String, Object> customResponses) {
        this.customResponses = customResponses;
    }

    public String getJSON() {
        JSONObject json = new JSONObject();
        if (customResponses != null) {
            for (Map.Entry<String, Object> entry : customResponses.entrySet()) {
                Serializable response = ((CustomResponse) entry.getValue()).populate();
                json.put(entry.getKey(), response == null ? JSONObject.NULL : response);
            }
        }
        return json.toString();
    }
}
