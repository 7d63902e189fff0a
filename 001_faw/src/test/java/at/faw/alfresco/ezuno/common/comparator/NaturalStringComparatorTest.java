/*
 * Checks natural ordering. null sorts first and text compares without case, with A before a. Digit
 * runs compare by numeric value, so item2 precedes item10, and for equal values the shorter form
 * comes first, so Item2 precedes item02. Numbers longer than a long still compare, and
 * VersionNumber ordering is checked alongside.
 */
package at.faw.alfresco.ezuno.common.comparator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.faw.alfresco.ezuno.common.support.VersionNumber;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class NaturalStringComparatorTest {

    @Test
    void numbersCompareByValueAndTextWithoutCase() {
        List<String> names = new ArrayList<>(Arrays.asList("item10", "Item2", "item1", "item02", null, "b", "A", "a"));
        names.sort(NaturalStringComparator.getNaturalComparator());
        assertEquals(Arrays.asList(null, "A", "a", "b", "item1", "Item2", "item02", "item10"), names);
        assertEquals(0, NaturalStringComparator.compareNatural("x100000000000000000001", "x100000000000000000001"));
        // 21 digits do not fit in a long, yet the longer number still compares greater.
        assertTrue(NaturalStringComparator.compareNatural("x100000000000000000001", "x99999999999999999999") > 0);

        // Version checks (licence, module) rest on this order.
        assertTrue(new VersionNumber("1.10.0").compareTo(new VersionNumber("1.9.2")) > 0);
        // A version with fewer parts and the same leading parts is the lower one.
        assertTrue(new VersionNumber("7.0").compareTo(new VersionNumber("7.0.1")) < 0);
    }
}
