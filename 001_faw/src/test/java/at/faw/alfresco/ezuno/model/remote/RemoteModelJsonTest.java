/*
 * Reads sample people, sites and task-instance answers into Person, Site[] and Tasks, and writes
 * and rereads a Marking list. The checks cover the values the client derives from that data, not
 * each field. The constructor configures the mapper through ObjectMapperSupport.init, and JUnit
 * creates a new instance for each test, so every test starts with a freshly configured mapper.
 */
package at.faw.alfresco.ezuno.model.remote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.faw.alfresco.ezuno.common.serialize.ObjectMapperSupport;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.awt.Color;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Reads the answers of the repository's REST services with the object mapper set-up of the remote
 * service.
 */
class RemoteModelJsonTest {

    private final ObjectMapper mapper = new ObjectMapper();

    RemoteModelJsonTest() {
        ObjectMapperSupport.init(mapper);
    }

    @Test
    void personFromPeopleService() throws Exception {
        Person person = mapper.readValue("{\"url\":\"/alfresco/service/api/people/jdoe\",\"userName\":\"jdoe\",\"enabled\":true,"
                + "\"firstName\":\"Jane\",\"lastName\":\"Doe\",\"jobtitle\":\"Clerk\",\"organization\":\"ACME\",\"email\":\"jd@example.org\","
                + "\"capabilities\":{\"isMutable\":true,\"isGuest\":false,\"isAdmin\":true},"
                + "\"groups\":[{\"itemName\":\"GROUP_Sales\",\"displayName\":\"Sales\"}]}", Person.class);
        // The full name joins the first and last names and appends the user name in parentheses.
        assertEquals("Jane Doe (jdoe)", person.getFullName(true));
        // Group recipients of commands and the licence group are matched without regard to case.
        assertTrue(person.hasGroup("group_sales"));
        assertFalse(person.hasGroup("GROUP_Other"));
        // With an empty first name and a null last name only the user name remains, without
        // parentheses.
        assertEquals("jdoe", mapper.readValue("{\"userName\":\"jdoe\",\"firstName\":\"\",\"lastName\":null}", Person.class).getFullName(true));
    }

    @Test
    void siteFromSitesService() throws Exception {
        Site[] sites = mapper.readValue("[{\"url\":\"/alfresco/service/api/sites/marketing\",\"sitePreset\":\"site-dashboard\","
                + "\"shortName\":\"marketing\",\"title\":\"Marketing\",\"description\":\"\",\"node\":\"/alfresco/service/api/node/workspace/SpacesStore/4711\","
                + "\"tagScope\":\"x\",\"siteManagers\":[\"Admin\"],\"isPublic\":false,\"visibility\":\"MODERATED\",\"siteRole\":\"SiteConsumer\"}]",
                Site[].class);
        Site site = sites[0];
        assertEquals(new NodeRef("workspace://SpacesStore/4711"), site.getNodeRef());
        // siteManagers lists "Admin", yet the user "admin" counts as a manager, so this match
        // ignores case.
        assertTrue(site.isSiteManager(new User("admin")));
    }

    @Test
    void tasksFromTaskInstancesService() throws Exception {
        Tasks tasks = mapper.readValue("{\"data\":[{\"id\":\"activiti$1234\",\"name\":\"wf:adhocTask\",\"title\":\"Adhoc Task\","
                + "\"description\":\"Check\",\"state\":\"IN_PROGRESS\",\"isPooled\":false,\"isEditable\":true,"
                + "\"owner\":{\"userName\":\"jdoe\",\"firstName\":\"Jane\",\"lastName\":\"Doe\"},"
                + "\"properties\":{\"bpm_priority\":2,\"bpm_description\":\"Please check\",\"bpm_status\":\"Not Yet Started\"},"
                + "\"propertyLabels\":{\"bpm_status\":\"Not Yet Started\"},"
                + "\"workflowInstance\":{\"id\":\"activiti$1\",\"priority\":1,\"startDate\":\"2024-06-05T10:14:04.366+02:00\","
                + "\"dueDate\":null,\"initiator\":{\"userName\":\"admin\",\"firstName\":\"Administrator\",\"lastName\":\"\"}}}],"
                + "\"paging\":{\"totalItems\":1,\"maxItems\":50,\"skipCount\":0}}", Tasks.class);
        Task task = tasks.getTasks().get(0);
        // getAdditionalProperty follows a dotted path through the nested maps, first "properties",
        // then "bpm_description".
        assertEquals("Please check", task.getAdditionalProperty("properties.bpm_description"));
        assertEquals("Not Yet Started", task.getAdditionalProperty("propertyLabels.bpm_status"));
        // A path that continues past a string value yields null instead of failing.
        assertNull(task.getAdditionalProperty("properties.bpm_description.x"));
    }

    @Test
    void markingsStoredInPreferencesKeepTheirColor() throws Exception {
        List<Marking> markings = Arrays.asList(new Marking("RED", null, new Color(0xFF6259)), new Marking("x", "Urgent", new Color(1, 2, 3, 4)));
        String content = mapper.writeValueAsString(markings);
        // Colors are written as hex text. The opaque one has six digits; one with alpha has eight,
        // alpha pair first, so Color(1, 2, 3, 4) gives #04010203. A null name is written out, not
        // left out.
        assertEquals("[{\"id\":\"RED\",\"name\":null,\"color\":\"#FF6259\"},{\"id\":\"x\",\"name\":\"Urgent\",\"color\":\"#04010203\"}]", content);
        List<Marking> read = mapper.readerForListOf(Marking.class).readValue(content);
        // Reading back restores the alpha as well as the three color parts.
        assertEquals(new Color(1, 2, 3, 4), read.get(1).getColor());
    }
}
