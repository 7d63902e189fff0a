/*
 * Stand-in: the repository's person service over the static Authorities registry (the repository host is not
 * served). A registered user's person node (cm:person with cm:userName, cm:firstName, cm:lastName, cm:email,
 * cm:homeFolder) and home folder (Company Home/User Homes/<user>) are made in the node service on first use.
 */
package org.alfresco.repo.standin;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.alfresco.model.ContentModel;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.security.NoSuchPersonException;
import org.alfresco.service.cmr.security.PersonService;
import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.service.namespace.QName;

public class InMemoryPersonService implements PersonService {

    private InMemoryNodeService nodeService;
    private final Map<String, NodeRef> persons = new ConcurrentHashMap<>();
    private NodeRef people;
    private NodeRef userHomes;

    public void setNodeService(InMemoryNodeService nodeService) {
        this.nodeService = nodeService;
    }

    @Override
    public synchronized NodeRef getPerson(String userName, boolean autoCreate) {
        Authorities.Person person = Authorities.getPerson(userName);
        if (person == null) {
            throw new NoSuchPersonException(userName);
        }
        String key = person.getUserName().toLowerCase();
        NodeRef nodeRef = persons.get(key);
        // autoCreate is never read: a registered user's missing person node is made here either
        // way, whereas the repository's service throws NoSuchPersonException for a missing person
        // when autoCreate is false.
        if (nodeRef == null || !nodeService.exists(nodeRef)) {
            nodeRef = AuthenticationUtil.runAsSystem(() -> create(person));
            persons.put(key, nodeRef);
        }
        return nodeRef;
    }

    private NodeRef create(Authorities.Person person) {
        if (people == null) {
            people = folder(nodeService.getRootNode(), "People");
            userHomes = folder(nodeService.getCompanyHome(), "User Homes");
        }
        NodeRef home = folder(userHomes, person.getUserName());
        Map<QName, Serializable> properties = new HashMap<>();
        properties.put(ContentModel.PROP_USERNAME, person.getUserName());
        properties.put(ContentModel.PROP_FIRSTNAME, person.getFirstName());
        properties.put(ContentModel.PROP_LASTNAME, person.getLastName());
        properties.put(ContentModel.PROP_EMAIL, person.getEmail());
        properties.put(ContentModel.PROP_HOMEFOLDER, home);
        return nodeService.createNode(people, ContentModel.ASSOC_CONTAINS, qname(person.getUserName()),
                InMemoryNodeService.TYPE_PERSON, properties).getChildRef();
    }

    private NodeRef folder(NodeRef parent, String name) {
        Map<QName, Serializable> properties = new HashMap<>();
        properties.put(ContentModel.PROP_NAME, name);
        return nodeService.createNode(parent, ContentModel.ASSOC_CONTAINS, qname(name), InMemoryNodeService.TYPE_FOLDER, properties).getChildRef();
    }

    private static QName qname(String name) {
        return QName.createQName(NamespaceService.CONTENT_MODEL_1_0_URI, name);
    }
}
