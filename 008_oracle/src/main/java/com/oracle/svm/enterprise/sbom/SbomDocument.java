package com.oracle.svm.enterprise.sbom;

import java.util.Collection;

/** The components found in the image and the format that serializes them. */
public final class SbomDocument {
    private final Collection<SbomComponent> components;
    private final SbomFormat format;

    SbomDocument(Collection<SbomComponent> components, SbomFormat format) {
        // The collection is kept as given, not copied, so the caller's later changes show through
        // getComponents.
        this.components = components;
        this.format = format;
    }

    public Collection<SbomComponent> getComponents() {
        return components;
    }

    SbomFormat getFormat() {
        return format;
    }
}
