package at.faw.alfresco.ezuno.evaluators;

import at.faw.alfresco.ezuno.support.StringUtils;

import java.util.Objects;

import org.alfresco.web.evaluator.BaseEvaluator;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.simple.JSONObject;
import org.springframework.extensions.surf.util.URLDecoder;

/**
 * Decides whether a node is under its primary parent, either by faw:primaryParent or by comparing
 * the location path with the WebDAV path.
 */
public class PrimaryNodeEvaluator extends BaseEvaluator {

	private static Log logger = LogFactory.getLog(PrimaryNodeEvaluator.class);
	
	public static final String ASPECT_FILED = "faw:filed";
	public static final String PROP_PRIMARY_PARENT = "faw:primaryParent";
	public static final String PATH_PRIMARY_PARENT = "node.properties." + PROP_PRIMARY_PARENT;
	
	private boolean evaluateAspect = true;
	
	public void setEvaluateAspect(boolean evaluateAspect) {
		this.evaluateAspect = evaluateAspect;
	}

	public boolean isEvaluateAspect() {
		return evaluateAspect;
	}

	@Override
	public boolean evaluate(JSONObject jsonObject) {
		try {
			if( isEvaluateAspect() ) {
				return isPrimaryByAspect(jsonObject);
			} else {
				return isPrimaryByPath(jsonObject);
			}
		} catch (Exception e) {
			logger.error("Error during primary primary node evaluation", e);
			// treat the node as primary on error / unexpected state
			return true;
		}
	}
	
	/**
	 * Checks the faw:primaryParent property and returns true when 
	 * <li> faw:primaryParent is not filled <br>
	 * <li> the current parent is unknown <br>
	 * <li> faw:primaryParent parent is same as existing parent
	 */
	public boolean isPrimaryByAspect(JSONObject jsonObject) {
		// A non-string value throws here; evaluate catches it and returns true.
		String primaryParentNodeRef = StringUtils.trimToNull( (String) getJSONValue(jsonObject, PATH_PRIMARY_PARENT));
		
		if( primaryParentNodeRef == null ) {
			// no primary parent defined, therefore all parents are primary parents
			return true;
		}
		
		String parentNodeRef = StringUtils.trimToNull( (String) getJSONValue(jsonObject, "parent.nodeRef" ) );
		
		if( parentNodeRef == null ) {
			return true;
		}
		
		// Exact string comparison of the trimmed node refs.
		return Objects.equals(primaryParentNodeRef, parentNodeRef);
	}
	
	
	public boolean isPrimaryByPath(JSONObject jsonObject) {
		JSONObject location = (JSONObject) jsonObject.get("location");
		if (location != null) {
			
			JSONObject site = (JSONObject)location.get("site");
			String siteName = (String)(site == null ? null : site.get("name"));

			String path = (String) location.get("path");
			if (path != null) {
				String webdavURL = (String) jsonObject.get("webdavUrl");
				if(StringUtils.isNotBlank(webdavURL)) {
					String file = (String) location.get("file");
					if (file != null) {
						// Decoded so escaped characters compare equal to the plain location path.
						String refPath = URLDecoder.decode(webdavURL);
						// Keeps the text after the first "webdav", e.g.
						// "/webdav/Sites/s/documentLibrary/a/b.txt" becomes
						// "/Sites/s/documentLibrary/a/b.txt".
						refPath = StringUtils.substringAfter(refPath, "webdav");
						// site paths are relative to the document library of the site, not the repository root
						if( siteName != null ) {
							path = "/Sites/" + siteName + "/documentLibrary" + path;
						}
						// Removing the file name leaves "/Sites/s/documentLibrary/a/" for the
						// comparison.
						refPath = StringUtils.removeEnd(refPath, file);
						// remove trailing slash, because there isn't an entity-ref with one...
						if( refPath.length() > 1 ) {
							refPath = StringUtils.removeEnd(refPath, "/");
						}
						
						if( path.length() > 1 ) {
							// single root path not allowed to strip trailing
							path = StringUtils.removeEnd(path, "/");
						}
						
						if(! Objects.equals(refPath, path)) {
							// current path in tree is not the same as the home path 
							return false;
						}
					}
				}
			}
		}
		// Any missing location, path, WebDAV URL or file name counts as primary.
		return true;
	}
}
