/*
 * Parses a dotted version string into four integer parts (major, minor, patch, build) and compares
 * two such versions. Both comparisons subtract this object's parts from the given version's parts,
 * so a positive result means the given version is newer.
 */
package com.zenrivio.utils;

import com.zenrivio.android.diagnostics.Log2;

public class AppVersionNumber {
    private final int MAJOR_INDEX = 1;
    private final int MINOR_INDEX = 2;
    private final int PATCH_INDEX = 3;
    private final int BUILD_INDEX = 4;
    private int major;
    private int minor;
    private int patch;
    private int build;

    public AppVersionNumber(String version) {
        // Parts are parsed left to right, and missing parts stay 0. A part that is not a number
        // stops parsing there, so "1.2.x.4" becomes 1.2.0.0. Anything after the fourth part is
        // ignored.
        String[] unit = version.split("\\.");

        try {
            if(unit.length > 0) {
                this.major = Integer.parseInt(unit[0]);
            }

            if(unit.length > 1) {
                this.minor = Integer.parseInt(unit[1]);
            }

            if(unit.length > 2) {
                this.patch = Integer.parseInt(unit[2]);
            }

            if(unit.length > 3) {
                this.build = Integer.parseInt(unit[3]);
            }
        } catch (NumberFormatException e) {
            Log2.error("AppVersionNumber", "can\'t parse the app version " + e);
        }

    }

    /**
     * Checks major, minor, then patch of the given version against this one and returns the first
     * nonzero difference, or -1 for equal versions; a negative patch difference also gives -1.
     * Build is ignored. For example, this 1.2.3 and given 1.4.0 gives 2, and given 0.9.9 gives -1.
     */
    public int compareVersion(AppVersionNumber version) {
        int diff = version.major - this.major;
        if(diff != 0) {
            return diff;
        } else {
            diff = version.minor - this.minor;
            if(diff != 0) {
                return diff;
            } else {
                diff = version.patch - this.patch;
                return diff > 0?diff:-1;
            }
        }
    }

    public int compareVersionSkipping(AppVersionNumber version, int level) {
        int diff = version.major - this.major;
        if(diff != 0 || level == 1) {
            return diff;
        } else {
            diff = version.minor - this.minor;
            if(diff != 0 || level == 2) {
                return diff;
            } else {
                diff = version.patch - this.patch;
                if(diff != 0 || level == 3) {
                    return diff;
                } else {
                    diff = version.build - this.build;
                    return diff > 0?diff:-1;
                }
            }
        }
    }
}
