/*
 * Groups the three parts of a parsed profiling document: the version, the record blocks by kind,
 * and the type and method element lists.
 */
package com.oracle.svm.enterprise.profiling.collect;

public class ProfileDocument {
    private final VersionInfo versionInfo;
    private final KindRecordMap recordsByKind;
    private final ElementLists elementLists;

    /**
     * Each part reads the same document object on its own, in the order version, records,
     * elements; the other constructor assembles a document from parts already built.
     */
    public ProfileDocument(Object profilingDocument) {
        this.versionInfo = new VersionInfo(profilingDocument);
        this.recordsByKind = new KindRecordMap(profilingDocument);
        this.elementLists = new ElementLists(profilingDocument);
    }

    public ProfileDocument(VersionInfo versionInfo, KindRecordMap recordsByKind, ElementLists elementLists) {
        this.versionInfo = versionInfo;
        this.recordsByKind = recordsByKind;
        this.elementLists = elementLists;
    }

    public VersionInfo getVersionInfo() {
        return versionInfo;
    }

    public ElementLists getElementLists() {
        return elementLists;
    }

    public KindRecordMap getRecordsByKind() {
        return recordsByKind;
    }
}
