/*
 * Returns from serialize the fixed CycloneDX document given at construction, whatever components
 * are passed, and names its format and the .sbom.json file suffix.
 */
package com.oracle.svm.enterprise.sbom;

import java.util.Collection;

final class CycloneDxFormat implements BomFormat {

    private final String document;

    CycloneDxFormat(String document) {
        this.document = document;
    }

    @Override
    public String serialize(Collection<Component> components) {
        return document;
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
