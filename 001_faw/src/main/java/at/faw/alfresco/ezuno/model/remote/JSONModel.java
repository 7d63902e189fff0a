package at.faw.alfresco.ezuno.model.remote;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Base type of the models that are read from (or written as) JSON by the REST calls of the remote
 * service; properties of the answers that a model does not declare are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class JSONModel extends Model {

    public JSONModel() {
    }

}
