/*
 * Wraps the document's "version" string and judges whether this reader supports it.
 */
package com.oracle.svm.enterprise.profiling.collect;

import com.oracle.svm.enterprise.profiling.ProfilingJsonUtils;

public class VersionInfo {
    public static final String VERSION_KEY = "version";
    public static final String SHORT_VERSION = "0.4";
    public static final String FULL_VERSION = SHORT_VERSION + ".0";

    private final String version;

    public VersionInfo(Object profilingDocument) {
        this(ProfilingJsonUtils.getString(profilingDocument, VERSION_KEY));
    }

    public VersionInfo(String version) {
        this.version = version;
    }

    public String getVersion() { return version; }

    /**
     * Missing is unsupported; otherwise the version must start with "0.4." (matchUpTo is 4) or
     * with "1.", so "0.4.7" passes while "0.5.0" and "0.4" fail.
     */
    public boolean isUnsupported() {
        final int matchUpTo = FULL_VERSION.lastIndexOf('.') + 1;
        return isMissing() || (!version.regionMatches(0, FULL_VERSION, 0, matchUpTo)) && (!version.startsWith("1."));
    }

    public boolean isMissing() {
        return version == null;
    }
}
