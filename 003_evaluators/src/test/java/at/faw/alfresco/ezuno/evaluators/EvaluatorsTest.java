/*
 * Checks two evaluators against JSON records built by node. A record has node.properties, which
 * may hold faw:primaryParent, plus parent.nodeRef, a location with optional site name, path and
 * file b.txt, and webdavUrl, all filled from its arguments. AdminUserEvaluator is given a request
 * context through a new ThreadLocalRequestContext for each user, constructed only for that effect.
 * PrimaryNodeEvaluator compares the primary parent with the parent, or, with aspect evaluation
 * off, the location with the WebDAV URL.
 */
package at.faw.alfresco.ezuno.evaluators;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.simple.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.extensions.surf.support.ThreadLocalRequestContext;
import org.springframework.extensions.webscripts.connector.User;

class EvaluatorsTest {

    @SuppressWarnings("unchecked")
    private static JSONObject node(String primaryParent, String parent, String site, String path, String webdavUrl) {
        JSONObject properties = new JSONObject();
        if (primaryParent != null) {
            properties.put("faw:primaryParent", primaryParent);
        }
        JSONObject node = new JSONObject();
        node.put("properties", properties);
        JSONObject parentNode = new JSONObject();
        parentNode.put("nodeRef", parent);
        JSONObject location = new JSONObject();
        if (site != null) {
            JSONObject siteObject = new JSONObject();
            siteObject.put("name", site);
            location.put("site", siteObject);
        }
        location.put("path", path);
        location.put("file", "b.txt");
        JSONObject json = new JSONObject();
        json.put("node", node);
        json.put("parent", parentNode);
        json.put("location", location);
        json.put("webdavUrl", webdavUrl);
        return json;
    }

    @Test
    void adminUserEvaluatorAcceptsOnlyAnAdministrator() {
        AdminUserEvaluator evaluator = new AdminUserEvaluator();
        new ThreadLocalRequestContext(new User("admin", true));
        assertTrue(evaluator.evaluate(new JSONObject()));
        new ThreadLocalRequestContext(new User("joe", false));
        assertFalse(evaluator.evaluate(new JSONObject()));
        // Having no user at all counts as not an administrator.
        new ThreadLocalRequestContext(null);
        assertFalse(evaluator.evaluate(new JSONObject()));
    }

    @Test
    void primaryNodeByAspectComparesThePrimaryParentWithTheParent() {
        PrimaryNodeEvaluator evaluator = new PrimaryNodeEvaluator();
        // Spaces around the parent reference are ignored, and a missing primary parent or a
        // missing parent both count as primary.
        assertTrue(evaluator.evaluate(node("ws://s/p1", " ws://s/p1 ", null, "/", null)));
        assertFalse(evaluator.evaluate(node("ws://s/p1", "ws://s/p2", null, "/", null)));
        assertTrue(evaluator.evaluate(node(null, "ws://s/p2", null, "/", null)));
        assertTrue(evaluator.evaluate(node("ws://s/p1", null, null, "/", null)));
    }

    @Test
    void primaryNodeByPathComparesTheLocationWithTheWebdavPath() {
        PrimaryNodeEvaluator evaluator = new PrimaryNodeEvaluator();
        evaluator.setEvaluateAspect(false);
        // With site s, the path /a b/ must appear under /webdav/Sites/s/documentLibrary with the
        // space as %20 and followed by the file name. Without a site, /Company/a matches
        // /webdav/Company/a/b.txt but not a site's document library path.
        assertTrue(evaluator.evaluate(node(null, null, "s", "/a b/", "/webdav/Sites/s/documentLibrary/a%20b/b.txt")));
        assertFalse(evaluator.evaluate(node(null, null, "s", "/a", "/webdav/Sites/s/documentLibrary/c/b.txt")));
        assertTrue(evaluator.evaluate(node(null, null, null, "/Company/a", "/webdav/Company/a/b.txt")));
        assertFalse(evaluator.evaluate(node(null, null, null, "/Company/a", "/webdav/Sites/s/documentLibrary/a/b.txt")));
    }
}
