/*
 * Build-time contract for an SBOM output format: a readable name, rendering of Components to text,
 * and the exported file's extension. 'cyclonedx' is the only supported label.
 */
package com.oracle.svm.enterprise.hosted.sbom;

import java.io.IOException;
import java.util.Set;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

@Platforms(Platform.HOSTED_ONLY.class)
interface SBOMFormat {

    String cycloneDXLabel = "cyclonedx";

    Set<String> supportedFormats = Set.of(cycloneDXLabel);

    String readableFormat();

    String render(Components components) throws IOException;

    String getFileExtension();
}
