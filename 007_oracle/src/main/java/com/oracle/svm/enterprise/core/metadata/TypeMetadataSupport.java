package com.oracle.svm.enterprise.core.metadata;

import org.graalvm.nativeimage.ImageSingletons;

/** Holds the encoded field layout of the image's types, for tools that read the running image. */
public final class TypeMetadataSupport {
    private byte[] encodedTypes;

    public static TypeMetadataSupport singleton() {
        // Valid only where this singleton was registered; otherwise the lookup fails.
        return ImageSingletons.lookup(TypeMetadataSupport.class);
    }

    public void setEncodedTypes(byte[] encodedTypes) {
        // The array is kept as passed, not copied.
        this.encodedTypes = encodedTypes;
    }
}
