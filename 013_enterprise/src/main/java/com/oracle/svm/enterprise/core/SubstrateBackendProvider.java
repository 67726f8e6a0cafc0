package com.oracle.svm.enterprise.core;

import com.oracle.svm.core.graal.code.SubstrateBackend;

import jdk.graal.compiler.phases.util.Providers;
import org.graalvm.nativeimage.ImageSingletons;

/**
 * Creates {@link SubstrateBackend} instances.
 */
public abstract class SubstrateBackendProvider {

    /**
     * Creates a new {@link SubstrateBackend} for the given {@link Providers}.
     */
    public abstract SubstrateBackend createBackend(Providers providers);

    /**
     * Returns the {@link SubstrateBackendProvider} registered as image singleton.
     */
    public static SubstrateBackendProvider getInstance() {
        // Fails if no provider was registered as an image singleton, so one must be registered
        // before this is called.
        return ImageSingletons.lookup(SubstrateBackendProvider.class);
    }
}
