/*
 * Reports whether the user of the current request is an administrator, reading the user from the
 * thread-bound request context; the JSON object passed in is never examined.
 */
package at.faw.alfresco.ezuno.evaluators;

import org.alfresco.web.evaluator.BaseEvaluator;
import org.json.simple.JSONObject;
import org.springframework.extensions.surf.RequestContext;
import org.springframework.extensions.surf.support.ThreadLocalRequestContext;
import org.springframework.extensions.webscripts.connector.User;

/**
 * Evaluator to determine if the current user is an administrator
 */
public class AdminUserEvaluator extends BaseEvaluator {

	public boolean evaluate(JSONObject jsonObject) {
		RequestContext requestContext = ThreadLocalRequestContext.getRequestContext();
		User user = requestContext.getUser();
		// When the request has no user, this returns false rather than throwing.
		return user != null && user.isAdmin();
	}
}
