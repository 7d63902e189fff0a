/*
 * Checks how RepositoryServiceImpl turns search objects into CMIS query strings and how it picks
 * target files and new names. A dynamic proxy Session answers the calls buildQuery makes, so the
 * query tests need no server. The file tests use a JUnit temporary folder, so each run starts from
 * an empty directory.
 */
package at.faw.alfresco.ezuno.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.faw.alfresco.ezuno.model.remote.Identity;
import at.faw.alfresco.ezuno.model.remote.User;
import at.faw.alfresco.ezuno.model.remote.search.DefaultSearchOption;
import at.faw.alfresco.ezuno.model.remote.search.PropertyQuery;
import at.faw.alfresco.ezuno.model.remote.search.SearchDepth;
import at.faw.alfresco.ezuno.model.remote.search.SearchQuery;
import at.faw.alfresco.ezuno.model.remote.type.ElementType;
import at.faw.alfresco.ezuno.model.remote.type.PropertyType;
import at.faw.alfresco.ezuno.model.remote.type.PropertyValueType;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.Set;

import org.apache.chemistry.opencmis.client.api.ObjectType;
import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.client.runtime.QueryStatementImpl;
import org.apache.commons.lang3.Range;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RepositoryServiceImplTest {

    // A session that makes query statements and names a type by its id without the F: prefix.
    private static final Session SESSION = (Session) Proxy.newProxyInstance(Session.class.getClassLoader(),
            new Class<?>[] { Session.class }, (session, method, args) -> method.getName().equals("createQueryStatement")
                    ? new QueryStatementImpl((Session) session, (String) args[0])
                    : Proxy.newProxyInstance(ObjectType.class.getClassLoader(), new Class<?>[] { ObjectType.class },
                            (type, typeMethod, typeArgs) -> ((String) args[0]).replaceFirst("^F:", "")));

    @Test
    void searchQueryBecomesCmisQueryWithTextRootAndVariables() {
        // Takes the first of the queries that the FOLDER option creates.
        SearchQuery folders = DefaultSearchOption.FOLDER.createQueries(null).map(l -> l.get(0));
        // The apostrophe checks escaping: it's is written as 'it\'s' inside CONTAINS.
        folders.setText("it's");
        // The expected IN_TREE shows that the version suffix ;1.0 is dropped from the root id;
        // with no depth set, IN_TREE is used.
        folders.setRoot(Identity.create("workspace://SpacesStore/r1;1.0"));
        // ${user} becomes the quoted, escaped name of the User passed to buildQuery, so o'neil
        // becomes 'o\'neil'. Each clause is wrapped in parentheses and joined with AND, after the
        // option's own clause that excludes F:st:site.
        folders.addWheres("f.cmis:createdBy = ${user}");
        assertEquals("SELECT f.*, SCORE() AS SEARCH_SCORE FROM cmis:folder AS f"
                + " WHERE CONTAINS(f, 'it\\'s') AND IN_TREE(f, 'workspace://SpacesStore/r1')"
                + " AND (f.cmis:objectTypeId <> 'F:st:site') AND (f.cmis:createdBy = 'o\\'neil')",
                RepositoryServiceImpl.buildQuery(SESSION, folders, new User("o'neil")));

        // Fields turn the text into field terms joined by the operator; FOLDER depth uses IN_FOLDER;
        // the type id F:st:site is queried by its query name.
        SearchQuery sites = DefaultSearchOption.SITE.createQueries(null).map(l -> l.get(0));
        // With fields, the whole two-word text is quoted per field: cmis:name:"team a" OR
        // cm:title:"team a".
        sites.setText("team a");
        // A root id without a version suffix is kept as it is.
        sites.setRoot(Identity.create("r2"));
        sites.setDepth(SearchDepth.FOLDER);
        // No ${user} placeholder is used here, so a null user still gives a full query; this
        // option's alias is o, not f.
        assertEquals("SELECT o.*, SCORE() AS SEARCH_SCORE FROM st:site AS o"
                + " WHERE CONTAINS(o, 'cmis:name:\"team a\" OR cm:title:\"team a\"') AND IN_FOLDER(o, 'r2')",
                RepositoryServiceImpl.buildQuery(SESSION, sites, null));
    }

    @Test
    void formFieldValuesBecomeCmisLiterals() {
        // Query names are set by hand, and buildQuery writes them into FROM and WHERE.
        ElementType document = new ElementType("cmis:document");
        document.setQueryName("cmis:document");
        PropertyType name = new PropertyType("cmis:name", PropertyValueType.STRING);
        name.setQueryName("cmis:name");
        // The PropertyQuery form of buildQuery uses the alias e and an unaliased SCORE(), as the
        // expected string shows.
        PropertyQuery query = new PropertyQuery(document);
        // A plain string value becomes an equality with a quoted literal.
        query.getQueryProperties().put(name, "Plan.txt");
        assertEquals("SELECT e.*, SCORE() FROM cmis:document AS e WHERE e.cmis:name = 'Plan.txt'",
                RepositoryServiceImpl.buildQuery(SESSION, query));

        PropertyType created = new PropertyType("cmis:creationDate", PropertyValueType.DATETIME);
        created.setQueryName("cmis:creationDate");
        // Cleared so that only the date range reaches the WHERE clause.
        query.getQueryProperties().clear();
        // A Range becomes a >= and <= pair on the same property, in parentheses, with UTC
        // TIMESTAMP literals. Date(0) gives 1970-01-01T00:00:00.000Z, and 86400000 ms, one day
        // later, gives 1970-01-02T00:00:00.000Z.
        query.getQueryProperties().put(created, Range.of(new Date(0), new Date(86400000L)));
        assertEquals("SELECT e.*, SCORE() FROM cmis:document AS e WHERE (e.cmis:creationDate>=TIMESTAMP"
                + " '1970-01-01T00:00:00.000Z' AND e.cmis:creationDate<=TIMESTAMP '1970-01-02T00:00:00.000Z')",
                RepositoryServiceImpl.buildQuery(SESSION, query));
    }

    @Test
    void downloadTargetsAndNewNamesAvoidExistingFiles(@TempDir Path dir) throws Exception {
        // Both a.txt and a (1).txt exist, so the first free renamed name is a (2).txt.
        File existing = Files.createFile(dir.resolve("a.txt")).toFile();
        Files.createFile(dir.resolve("a (1).txt"));
        assertEquals(new File(dir.toFile(), "a (2).txt"), RepositoryServiceImpl.resolveExisting(existing, TargetOption.RENAME_EXISTING));
        // SKIP_EXISTING returns null, meaning there is no target.
        assertNull(RepositoryServiceImpl.resolveExisting(existing, TargetOption.SKIP_EXISTING));
        assertEquals(existing, RepositoryServiceImpl.resolveExisting(existing, TargetOption.OVERWRITE_EXISTING));
        // DELETE_EXISTING returns the same file but removes it from disk, which the next line
        // checks; OVERWRITE_EXISTING leaves the file in place.
        assertEquals(existing, RepositoryServiceImpl.resolveExisting(existing, TargetOption.DELETE_EXISTING));
        assertTrue(!existing.exists());

        // Only report (1).pdf is taken, so INCREMENT moves on to (2) and puts the number before
        // the extension.
        Set<String> taken = Set.of("report (1).pdf");
        assertEquals("report (2).pdf", RepositoryServiceImpl.nextName("report.pdf", RenamingStrategy.INCREMENT, taken::contains));
        // TIMESTAMP appends an underscore and 14 digits to a name with no extension; a pattern is
        // matched because the time varies.
        assertTrue(RepositoryServiceImpl.nextName("notes", RenamingStrategy.TIMESTAMP, taken::contains).matches("notes_\\d{14}"));
    }
}
