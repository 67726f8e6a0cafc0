/*
 * SbomFormat that returns content serialized in advance, reporting the CycloneDX name and the
 * .sbom.json extension.
 */
package com.oracle.svm.enterprise.hosted.sbom;

import java.util.Collection;

final class PrebuiltSbomFormat implements SbomFormat {

    private final String content;

    PrebuiltSbomFormat(String content) {
        this.content = content;
    }

    @Override
    public String serialize(Collection<Component> components) {
        // The components argument is ignored.
        return content;
    }

    @Override
    public String getFormatName() {
        return "CycloneDX";
    }

    @Override
    public String getFileExtension() {
        return ".sbom.json";
    }
}
