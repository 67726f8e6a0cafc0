/*
 * Holds one parsed profile as three parts: its format version, its counter record blocks grouped
 * by kind, and its type and method metadata.
 */
package com.oracle.svm.enterprise.profiling.collect;

public class ProfileData {

    private final Version versionInfo;
    private final RecordsByKind records;
    private final ProfileMetadata metadata;

    /**
     * Passes the same parsed object to each part's constructor, and each part reads only its own
     * entries from it.
     */
    public ProfileData(Object object) {
        versionInfo = new Version(object);
        records = new RecordsByKind(object);
        metadata = new ProfileMetadata(object);
    }

    public ProfileData(Version versionInfo, RecordsByKind records, ProfileMetadata metadata) {
        this.versionInfo = versionInfo;
        this.records = records;
        this.metadata = metadata;
    }

    public Version getVersionInfo() {
        return versionInfo;
    }

    public ProfileMetadata getMetadata() {
        return metadata;
    }

    public RecordsByKind getRecords() {
        return records;
    }
}
