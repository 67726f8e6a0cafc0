/*
 * Wraps a profile's format version string and decides whether it matches the supported major and
 * minor version.
 */
package com.oracle.svm.enterprise.profiling.collect;

import com.oracle.svm.enterprise.profiling.ProfilingMaps;

public class Version {

    public static final String MAJOR_MINOR_VERSION = "0.4";
    public static final String SUPPORTED_VERSION = MAJOR_MINOR_VERSION + ".0";
    private final String version;

    public Version(Object object) {
        this(ProfilingMaps.getString(object, "version"));
    }

    public Version(String version) {
        this.version = version;
    }

    public String getVersion() {
        return version;
    }

    public boolean isUnsupported() {
        // For "0.4.0" the last dot is at 3, so the first 4 characters "0.4." must match: "0.4.7"
        // passes, while "0.5.0" and the shorter "0.4" fail.
        int index = SUPPORTED_VERSION.lastIndexOf('.') + 1;
        // The null check comes first, so regionMatches is never called on a missing version.
        return isVersionMissing() || !version.regionMatches(0, SUPPORTED_VERSION, 0, index);
    }

    public boolean isVersionMissing() {
        return version == null;
    }
}
