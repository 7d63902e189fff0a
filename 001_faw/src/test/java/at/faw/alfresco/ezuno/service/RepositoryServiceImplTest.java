package at.faw.alfresco.ezuno.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.faw.alfresco.ezuno.model.remote.Identity;
import at.faw.alfresco.ezuno.model.remote.User;
import at.faw.alfresco.ezuno.model.remote.search.DefaultSearchOption;
import at.faw.alfresco.ezuno.model.remote.search.SearchDepth;
import at.faw.alfresco.ezuno.model.remote.search.SearchQuery;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RepositoryServiceImplTest {

    @Test
    void searchQueryBecomesCmisQueryWithTextRootAndVariables() {
        SearchQuery folders = DefaultSearchOption.FOLDER.createQueries(null).map(l -> l.get(0));
        folders.setText("it's");
        folders.setRoot(Identity.create("workspace://SpacesStore/r1;1.0"));
        folders.addWheres("f.cmis:createdBy = '${user}'");
        assertEquals("SELECT f.*, SCORE() AS SEARCH_SCORE FROM cmis:folder AS f"
                + " WHERE CONTAINS(f, 'it\\'s') AND IN_TREE(f, 'workspace://SpacesStore/r1')"
                + " AND (f.cmis:objectTypeId <> 'F:st:site') AND (f.cmis:createdBy = 'jdoe')",
                RepositoryServiceImpl.buildQuery(folders, new User("jdoe")));

        // Fields turn the text into field terms joined by the operator; FOLDER depth uses IN_FOLDER.
        SearchQuery sites = DefaultSearchOption.SITE.createQueries(null).map(l -> l.get(0));
        sites.setText("team a");
        sites.setRoot(Identity.create("r2"));
        sites.setDepth(SearchDepth.FOLDER);
        assertEquals("SELECT o.*, SCORE() AS SEARCH_SCORE FROM F:st:site AS o"
                + " WHERE CONTAINS(o, 'cmis:name:\"team a\" OR cm:title:\"team a\"') AND IN_FOLDER(o, 'r2')",
                RepositoryServiceImpl.buildQuery(sites, null));
    }

    @Test
    void downloadTargetsAndNewNamesAvoidExistingFiles(@TempDir Path dir) throws Exception {
        File existing = Files.createFile(dir.resolve("a.txt")).toFile();
        Files.createFile(dir.resolve("a (1).txt"));
        assertEquals(new File(dir.toFile(), "a (2).txt"), RepositoryServiceImpl.resolveExisting(existing, TargetOption.RENAME_EXISTING));
        assertNull(RepositoryServiceImpl.resolveExisting(existing, TargetOption.SKIP_EXISTING));
        assertEquals(existing, RepositoryServiceImpl.resolveExisting(existing, TargetOption.OVERWRITE_EXISTING));
        assertEquals(existing, RepositoryServiceImpl.resolveExisting(existing, TargetOption.DELETE_EXISTING));
        assertTrue(!existing.exists());

        Set<String> taken = Set.of("report (1).pdf");
        assertEquals("report (2).pdf", RepositoryServiceImpl.nextName("report.pdf", RenamingStrategy.INCREMENT, taken::contains));
        assertTrue(RepositoryServiceImpl.nextName("notes", RenamingStrategy.TIMESTAMP, taken::contains).matches("notes_\\d{14}"));
    }
}
