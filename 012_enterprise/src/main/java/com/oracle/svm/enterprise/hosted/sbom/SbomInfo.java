package com.oracle.svm.enterprise.hosted.sbom;

import java.util.List;

/**
 * Provides information about the SBOM created for the image.
 */
public interface SbomInfo {

    /**
     * Returns the SBOM document.
     */
    SbomDocument getDocument();

    /**
     * Returns the total number of components present in the SBOM.
     */
    int getComponentCount();

    /**
     * Returns the name of the output format (for example, {@code CycloneDX}).
     */
    String getFormatName();

    /**
     * Returns the compressed payload length when the SBOM is embedded in the image.
     */
    default Integer getCompressedLength() {
        // Null means the SBOM was not embedded.
        return null;
    }

    /**
     * Returns the classpath resource path when the SBOM is exported as a resource.
     */
    default String getClasspathResourcePath() {
        // Null means no classpath resource was registered.
        return null;
    }

    /**
     * Returns {@code true} when the SBOM is written to the image directory.
     */
    boolean isExportEnabled();

    /**
     * Returns {@code true} when class-level metadata is included.
     */
    boolean isClassLevelEnabled();

    /**
     * Returns the entries of the SBOM generation result.
     */
    List<String> getEntries();
}
