package com.oracle.svm.enterprise.core;

import org.graalvm.nativeimage.ImageSingletons;

import jdk.graal.compiler.api.replacements.Fold;

/**
 * The source of randomness of a running image, one per image; a feature installs the default
 * one unless another was registered first.
 */
public interface RuntimeRandomness {
    /**
     * Folded while a graph is built, so compiled code gets the singleton as a constant instead of
     * looking it up.
     */
    @Fold
    static RuntimeRandomness instance() {
        return ImageSingletons.lookup(RuntimeRandomness.class);
    }
}
