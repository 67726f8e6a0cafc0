package com.oracle.svm.enterprise.hosted.sbom;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

/**
 * Interface for SBOM format implementations.
 */
@Platforms(Platform.HOSTED_ONLY.class)
interface SbomFormat {

    /**
     * Lower-case key used in option values; getFormatName returns the display spelling instead.
     */
    String cycloneDxName = "cyclonedx";

    Set<String> supportedFormats = Set.of(cycloneDxName);

    /**
     * Returns the format name for this serializer.
     *
     * @return the format name (e.g., "CycloneDX")
     */
    String getFormatName();

    /**
     * Serializes the given components to the format's representation.
     *
     * @param components the components to serialize
     */
    String serialize(Collection<Component> components) throws IOException;

    /**
     * Returns the file extension (including the dot) for this format.
     *
     * @return the format's file extension
     */
    String getFileExtension();
}
