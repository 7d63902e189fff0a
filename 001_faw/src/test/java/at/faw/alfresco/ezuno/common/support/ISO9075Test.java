package at.faw.alfresco.ezuno.common.support;

import static org.junit.jupiter.api.Assertions.assertEquals;

import at.faw.alfresco.ezuno.model.remote.search.SearchSupport;

import org.junit.jupiter.api.Test;

class ISO9075Test {

    @Test
    void pathQueriesEscapeNamesThatAreNoXmlNames() {
        assertEquals("PATH:\"/cm:My_x0020_Documents/cm:_x0032_019_x003A_Q1/*\"",
                SearchSupport.buildLucenePath(new ObjectPath("My Documents/2019:Q1"), "cm:", "*"));
    }

    @Test
    void encodeAndDecode() {
        assertEquals("report-1.pdf", ISO9075.encode("report-1.pdf"));
        // An underscore that starts "_x" is escaped, so decoding gives the name back.
        assertEquals("a_x005F_x0020_b", ISO9075.encode("a_x0020_b"));
        // A leading digit and a space are escaped, letters of any script are not; beyond the basic
        // plane the code has 8 digits.
        assertEquals("_x0031_\u00e4_x0020_\uD83D\uDE00_x000F0000_", ISO9075.encode("1\u00e4 \uD83D\uDE00\uDB80\uDC00"));
        for (String name : new String[] { "a_x0020_b", "My Documents", "2019:Q1", "_x", "\uDB80\uDC00 x" }) {
            assertEquals(name, ISO9075.decode(ISO9075.encode(name)));
        }
        // Text that only looks like an escape is kept.
        assertEquals("_x12_ and _xZZZZ_", ISO9075.decode("_x12_ and _xZZZZ_"));
    }
}
