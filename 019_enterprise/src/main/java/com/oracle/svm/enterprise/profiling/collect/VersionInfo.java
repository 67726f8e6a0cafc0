/*
 * Holds the format version of a profile and checks it against the version this code writes.
 */
package com.oracle.svm.enterprise.profiling.collect;

import com.oracle.svm.enterprise.profiling.JsonReader;

public class VersionInfo {
    public static final String MAJOR_MINOR_VERSION = "0.4";
    public static final String FULL_VERSION = "0.4.0";

    private final String version;

    public VersionInfo(Object versionInfo) {
        this(JsonReader.readString(versionInfo, "version"));
    }

    public VersionInfo(String version) {
        this.version = version;
    }

    public String getVersion() {
        return version;
    }

    public boolean isVersionMismatch() {
        // The comparison runs up to and including the last dot, so the prefix is "0.4.". Thus
        // "0.4.7" matches, while "0.5.0", "0.4" and a missing version are mismatches.
        int versionPrefixLength = FULL_VERSION.lastIndexOf('.') + 1;
        return isMissing() || !version.regionMatches(0, FULL_VERSION, 0, versionPrefixLength);
    }

    public boolean isMissing() {
        return version == null;
    }
}
