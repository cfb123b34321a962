/*
 * Checks that VersionRange compares versions component by component and honours its brackets.
 * 1.0.0 equals the 1.0 bound, and 1.10 lies below 2.0. An empty bound is open-ended, and a bare
 * version matches only itself.
 */
package io.lorlato.rules.catalog;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class VersionRangeTest {
    @Test
    void boundsAreNumericAndHonourTheirBrackets() {
        var range = VersionRange.parse("[1.0,2.0)");
        assertTrue(range.contains("1.0.0"));
        assertTrue(range.contains("1.10"));
        assertFalse(range.contains("2.0"));
        assertFalse(range.contains("0.9"));
        assertFalse(VersionRange.parse("(1.0,]").contains("1.0"));
        assertTrue(VersionRange.parse("(1.0,]").contains("99"));
        assertTrue(VersionRange.parse("[,1.2]").contains("1.2"));
        assertTrue(VersionRange.parse("1.0.0").contains("1.0.0"));
        assertFalse(VersionRange.parse("1.0.0").contains("1.0.1"));
    }
}
