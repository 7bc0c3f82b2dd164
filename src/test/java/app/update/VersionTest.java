/*
 * Checks that Version compares dotted parts as numbers, and that it throws
 * IllegalArgumentException for versions of unequal length or with no numbers.
 */
package app.update;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class VersionTest {

    @Test
    public void comparesPartsAsNumbers() {
        // Compared as text, "1.9.0" would sort after "1.10.0"; compared as numbers, 9 < 10, so the
        // result is negative.
        assertTrue(new Version("1.9.0").compareTo(new Version("1.10.0")) < 0);
        assertTrue(new Version("2.0.0").compareTo(new Version("1.10.9")) > 0);
        assertTrue(new Version("1.2.3").compareTo(new Version(1, 2, 3)) == 0);
    }

    @Test(expected = IllegalArgumentException.class)
    public void refusesVersionsOfDifferentLength() {
        new Version("1.2").compareTo(new Version("1.2.0"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void refusesAVersionWithoutNumbers() {
        new Version("").compareTo(new Version("1.2"));
    }
}
