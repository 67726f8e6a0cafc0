/*
 * Pairs a component set with an output format and caches the text of the first successful render,
 * so later calls return the same string with the same timestamp and serial number. If
 * format.render throws, nothing is cached and the next call tries again.
 */
package com.oracle.svm.enterprise.hosted.sbom;

import java.io.IOException;
import java.util.Collection;
import java.util.Objects;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

@Platforms(Platform.HOSTED_ONLY.class)
public final class SBOM {
    private final Components components;
    private final SBOMFormat format;
    private String renderedSBOM;

    SBOM(Components components, SBOMFormat format) {
        this.components = Objects.requireNonNull(components);
        this.format = Objects.requireNonNull(format);
    }

    public Collection<Component> getImageComponents() {
        return components.getImageComponents();
    }

    SBOMFormat getFormat() {
        return format;
    }

    /**
     * Synchronized so concurrent callers can't render twice and get different serial numbers.
     */
    public synchronized String render() throws IOException {
        if (renderedSBOM == null) {
            renderedSBOM = format.render(components);
        }
        return renderedSBOM;
    }
}
