/*
 * Bundles the version, the sample records grouped by kind, and the type and method tables of one
 * profile. The first constructor parses all three from the same parsed profile object; the second
 * puts together parts that are already built.
 */
package com.oracle.svm.enterprise.profiling.collect;

public class ProfileData2 {
    private final VersionInfo versionInfo;
    private final RecordsByKind recordsByKind;
    private final TypesAndMethods typesAndMethods;

    public ProfileData2(Object profileData) {
        this.versionInfo = new VersionInfo(profileData);
        this.recordsByKind = new RecordsByKind(profileData);
        this.typesAndMethods = new TypesAndMethods(profileData);
    }

    /**
     * The parts are stored as given, including any nulls.
     */
    public ProfileData2(VersionInfo versionInfo, RecordsByKind recordsByKind, TypesAndMethods typesAndMethods) {
        this.versionInfo = versionInfo;
        this.recordsByKind = recordsByKind;
        this.typesAndMethods = typesAndMethods;
    }

    public VersionInfo getVersionInfo() {
        return versionInfo;
    }

    public TypesAndMethods getTypesAndMethods() {
        return typesAndMethods;
    }

    public RecordsByKind getRecordsByKind() {
        return recordsByKind;
    }
}
