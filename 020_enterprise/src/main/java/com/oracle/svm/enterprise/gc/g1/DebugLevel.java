/*
 * Defines three build levels, each pairing a flag suffix with a numeric rank from 0 to 2. parse
 * looks up an exact constant name, and fromBuildFlavor looks up a lower-case flavor name.
 */
package com.oracle.svm.enterprise.gc.g1;

public enum DebugLevel {
    Product("", 0),
    FastDebug("-fastdebug", 1),
    Debug("-debug", 2);

    private final String flag;
    private final int level;

    DebugLevel(String flag, int level) {
        this.flag = flag;
        this.level = level;
    }

    public String getFlag() {
        return this.flag;
    }

    public int getLevel() {
        return this.level;
    }

    public static DebugLevel parse(String flag) {
        // The match is on the exact, case-sensitive constant name, so "Debug" resolves but "debug"
        // or "-debug" throws IllegalArgumentException.
        return DebugLevel.valueOf(DebugLevel.class, flag);
    }

    /* Maps a lower-case build flavor name to its level, or null if the name is unknown. */
    public static DebugLevel fromBuildFlavor(String flavor) {
        // A null flavor throws NullPointerException from the string switch instead of returning
        // null.
        switch (flavor) {
            case "product":
                return Product;
            case "fastdebug":
                return FastDebug;
            case "debug":
                return Debug;
            default:
                return null;
        }
    }
}
