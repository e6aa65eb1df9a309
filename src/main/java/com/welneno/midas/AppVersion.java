/*
 * Orders dotted version strings such as 1.0.13 by comparing their parts as integers, so an app
 * version can be compared with one read elsewhere through Comparable.
 */
package com.welneno.midas;

public class AppVersion implements Comparable<AppVersion> {

    private final String mVersion;

    public AppVersion(String version) {
        mVersion = version;
    }

    // Compares the dotted numeric parts left to right; a missing part counts as 0
    @Override
    public int compareTo(AppVersion that) {
        String[] thisParts = mVersion.split("\\.");
        String[] thatParts = that.mVersion.split("\\.");
        // Example: 1.1 against 1.0.13 stops at index 1, where 1 > 0, and returns 1. A part that
        // isn't a number makes parseInt throw NumberFormatException.
        for (int i = 0; i < Math.max(thisParts.length, thatParts.length); i++) {
            int thisPart = i < thisParts.length ? Integer.parseInt(thisParts[i]) : 0;
            int thatPart = i < thatParts.length ? Integer.parseInt(thatParts[i]) : 0;
            if (thisPart != thatPart) {
                // Only -1, 0 or 1 is ever returned, and the tests rely on those exact values.
                return thisPart < thatPart ? -1 : 1;
            }
        }
        return 0;
    }
}
