/*
 * Checks that a versioned object id splits at its last semicolon into a plain id and a version,
 * and that updateVersion swaps what follows it.
 */
package at.faw.alfresco.ezuno.model.remote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class ElementIdUtilTest {

    @Test
    void versionedObjectIdsSplitAndUpdateAtTheLastSemicolon() {
        assertEquals("a;b", ElementIdUtil.extractPlainId(" a;b;1.0 "));
        assertEquals("1.0", ElementIdUtil.extractVersion("a;b;1.0"));
        assertNull(ElementIdUtil.extractVersion("abc"));
        assertEquals("abc;2.0", ElementIdUtil.updateVersion("abc;1.0", "2.0"));
        // A blank version drops the suffix entirely.
        assertEquals("abc", ElementIdUtil.updateVersion("abc;1.0", " "));
    }
}
