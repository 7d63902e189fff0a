/*
 * Merges the repository's standard DocLib custom response JSON with extra entries, each produced
 * by a CustomResponse under a configured key, and returns the result as a JSON string. getJSON
 * delegates to getJSONObj. getJSONObj starts from the parsed base JSON when a base response is
 * set, then adds one property per map entry.
 */
package at.faw.alfresco.ezuno.doclib;

import java.io.Serializable;
import java.util.Map;

import org.alfresco.repo.jscript.BaseScopableProcessorExtension;
import org.alfresco.repo.jscript.SlingshotDocLibCustomResponse;
import org.alfresco.repo.jscript.app.CustomResponse;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Enables to add additional responses to the original custom response 
 * derived from the alfresco repo
 */
public class ExtendableSlingshotCustomResponse extends BaseScopableProcessorExtension {
	private static final Log logger = LogFactory.getLog(ExtendableSlingshotCustomResponse.class);

    private SlingshotDocLibCustomResponse slingshotDocLibCustomResponse;
	
	private Map<String, Object> additionalResponses;
	
	public void setSlingshotDocLibCustomResponse(SlingshotDocLibCustomResponse slingshotDocLibCustomResponse) {
		this.slingshotDocLibCustomResponse = slingshotDocLibCustomResponse;
	}
	
	public void setAdditionalResponses(Map<String, Object> additionalResponses) {
		this.additionalResponses = additionalResponses;
	}
	
	public String getJSON() {
        return getJSONObj().toString();
    }
   
	protected Object getJSONObj() {
		// Starts empty, so the extra entries are still written when no base response is set or its
		// JSON cannot be parsed.
		JSONObject json = new JSONObject();
		
		if (slingshotDocLibCustomResponse != null) {
			try {
				json = new JSONObject(slingshotDocLibCustomResponse.getJSON());
			} catch (JSONException e) {
				logger.error("Error getting json from SlingshotDocLibCustomResponse", e);
			}
		}
		
        // The map must be set before the first call, since it is iterated without a null check.
        // Each value is cast to CustomResponse, and a ClassCastException from that cast is not
        // caught here.
        for (Map.Entry<String, Object> entry : additionalResponses.entrySet()) {
        	try {
        		Serializable response = 
        				((CustomResponse)entry.getValue()).populate();
        		// A null populate result becomes JSONObject.NULL, so the key still appears with a
        		// null value. A key that already exists in the base JSON is overwritten by put.
        		json.put(entry.getKey(), response == null ? JSONObject.NULL : response);
			} catch (JSONException e) {
				logger.error("Error extending json for SlingshotDocLibCustomResponse", e);
			}
        }
        return json;
    }
}
