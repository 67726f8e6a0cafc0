// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted;

/** Writes byte counts for people to read. */
public final class ByteFormattingUtil {
    private ByteFormattingUtil() {
    }

    /** For example 512B, 1.50kB, 3.00MB. */
    public static String bytesToHuman(long bytes) {
        String[] units = {"B", "kB", "MB", "GB", "TB"};
        double value = bytes;
        int unit = 0;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return unit == 0 ? bytes + units[0] : String.format("%.2f%s", value, units[unit]);
    }
}
