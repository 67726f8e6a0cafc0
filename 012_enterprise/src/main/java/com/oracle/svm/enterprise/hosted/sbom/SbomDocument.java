package com.oracle.svm.enterprise.hosted.sbom;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Objects;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

/**
 * Representation of an SBOM document. The content is serialized once and then cached on the
 * document.
 */
@Platforms(Platform.HOSTED_ONLY.class)
public final class SbomDocument {

    private final Collection<Component> components;
    private final SbomFormat format;
    private String cachedContent;

    SbomDocument(Collection<Component> components, SbomFormat format) {
        this.components = Collections.unmodifiableCollection(Objects.requireNonNull(components));
        this.format = Objects.requireNonNull(format);
    }

    public Collection<Component> getComponents() {
        return components;
    }

    SbomFormat getFormat() {
        return format;
    }

    /**
     * Serializes the SBOM document to its content string representation. The result is cached for
     * subsequent calls.
     *
     * @return the serialized SBOM content
     * @throws IOException if serialization fails
     */
    public synchronized String getContent() throws IOException {
        // Serialized once under the lock; later calls return the same string even if the format
        // would produce different output.
        if (cachedContent == null) {
            cachedContent = format.serialize(components);
        }
        return cachedContent;
    }
}
