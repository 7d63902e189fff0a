/*
 * Stand-in of the web UI's part (the web UI server is not served): loads the web-extension Spring contexts as the
 * web UI does, sets the request user and evaluates every evaluator on node JSON that it builds, printing the results.
 */
package at.faw.alfresco.ezuno.standin.share;

import java.util.Map;

import org.alfresco.web.evaluator.BaseEvaluator;
import org.json.simple.JSONObject;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.extensions.surf.support.ThreadLocalRequestContext;
import org.springframework.extensions.webscripts.connector.User;

public class EvaluatorExample {

    public static void main(String[] args) {
        try (ClassPathXmlApplicationContext context =
                new ClassPathXmlApplicationContext("classpath*:alfresco/web-extension/*-context.xml")) {
            Map<String, BaseEvaluator> evaluators = context.getBeansOfType(BaseEvaluator.class);
            JSONObject[] nodes = {
                node("workspace://SpacesStore/p1", "workspace://SpacesStore/p1", "/a", "/webdav/Sites/s/documentLibrary/a/b.txt"),
                node("workspace://SpacesStore/p1", "workspace://SpacesStore/p2", "/a", "/webdav/Sites/s/documentLibrary/c/b.txt") };
            for (User user : new User[] { new User("admin", true), new User("joe", false) }) {
                new ThreadLocalRequestContext(user);
                for (int i = 0; i < nodes.length; i++) {
                    for (Map.Entry<String, BaseEvaluator> evaluator : evaluators.entrySet()) {
                        System.out.printf("user %s, node %d: %s = %s%n", user.getId(), i + 1, evaluator.getKey(),
                            evaluator.getValue().evaluate(nodes[i]));
                    }
                }
            }
        }
    }

    /** Node JSON as the document library hands it to evaluators: a document b.txt in folder path of site "s". */
    @SuppressWarnings("unchecked")
    static JSONObject node(String primaryParent, String parent, String path, String webdavUrl) {
        JSONObject properties = new JSONObject();
        properties.put("faw:primaryParent", primaryParent);
        JSONObject node = new JSONObject();
        node.put("properties", properties);
        JSONObject parentNode = new JSONObject();
        parentNode.put("nodeRef", parent);
        JSONObject site = new JSONObject();
        site.put("name", "s");
        JSONObject location = new JSONObject();
        location.put("site", site);
        location.put("path", path);
        location.put("file", "b.txt");
        JSONObject json = new JSONObject();
        json.put("node", node);
        json.put("parent", parentNode);
        json.put("location", location);
        json.put("webdavUrl", webdavUrl);
        return json;
    }
}
