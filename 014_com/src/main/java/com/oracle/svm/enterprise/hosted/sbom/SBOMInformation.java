package com.oracle.svm.enterprise.hosted.sbom;

import java.util.List;

/** Records information about the generated {@link #getSBOM()}. */
public interface SBOMInformation {

    SBOM getSBOM();

    /** The number of SBOM components. */
    int numberOfComponents();

    String sbomReadableFormat();

    /** The embedded (compressed) byte size of the SBOM or {@code null}. */
    Integer embeddedByteSize();

    /** The location where the SBOM is saved on the classpath or {@code null}. */
    default String targetClassPath() {
        return null;
    }

    boolean isExported();

    boolean isClassLevelEnabled();

    /* A list of types that couldn't be included in the SBOM. */
    List<String> missingTypes();

    /** The number of SBOM components with missing hashes or {@code null} for disabled hashes. */
    Integer missingComponentHashes();
}
