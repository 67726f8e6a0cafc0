/*
 * Supplies an SBOM text that was produced beforehand: generate ignores the components and returns
 * that text, and the format name and extension are the same as those of SbomUtils.
 */
package com.oracle.svm.enterprise.sbom;

import java.util.Collection;

final class SbomText implements SbomFormat {
    private final String sbomResult;

    SbomText(String sbomResult) {
        this.sbomResult = sbomResult;
    }

    @Override
    public String generate(Collection<Component> components) {
        return sbomResult;
    }

    @Override
    public String getFormatName() {
        return SbomUtils.formatName;
    }

    @Override
    public String getFileExtension() {
        return SbomUtils.fileExtension;
    }
}
