/*
 * Checks AppVersion.compareTo on pairs that differ in a later part, in length, or only by trailing
 * zeros.
 */
package com.welneno.midas;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AppVersionTest {

    /**
     * The first string is compared with the second, so 1 means the first string is newer.
     */
    private static int compare(String server, String app) {
        return new AppVersion(server).compareTo(new AppVersion(app));
    }

    @Test
    public void comparesTheNumericPartsLeftToRight() {
        assertEquals(1, compare("1.0.14", "1.0.13"));
        assertEquals(1, compare("1.1", "1.0.13"));
        assertEquals(-1, compare("1.0.9", "1.0.13"));
        assertEquals(-1, compare("1.0", "1.0.1"));
        assertEquals(0, compare("1.0.13", "1.0.13"));
        assertEquals(0, compare("1.0", "1.0.0"));
    }
}
