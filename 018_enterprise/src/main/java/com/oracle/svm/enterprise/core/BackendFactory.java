/*
 * Supplies the compiler backend through a factory registered as an image singleton; the registered
 * subclass builds the backend from the given providers.
 */
package com.oracle.svm.enterprise.core;

import com.oracle.svm.core.graal.code.SubstrateBackend;

import jdk.graal.compiler.phases.util.Providers;
import org.graalvm.nativeimage.ImageSingletons;

public abstract class BackendFactory {
    public abstract SubstrateBackend createBackend(Providers providers);

    /**
     * Returns whichever subclass was registered under this key, so one must be registered before
     * the first call.
     */
    public static BackendFactory getInstance() {
        return ImageSingletons.lookup(BackendFactory.class);
    }
}
