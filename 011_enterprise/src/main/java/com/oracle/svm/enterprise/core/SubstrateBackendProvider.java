/*
 * Abstract factory that builds a SubstrateBackend from a given Providers set. get returns the
 * implementation registered as an image singleton.
 */
package com.oracle.svm.enterprise.core;

import com.oracle.svm.core.graal.code.SubstrateBackend;

import jdk.graal.compiler.phases.util.Providers;

import org.graalvm.nativeimage.ImageSingletons;

public abstract class SubstrateBackendProvider {

    public abstract SubstrateBackend createBackend(Providers newProviders);

    public static SubstrateBackendProvider get() {
        return ImageSingletons.lookup(SubstrateBackendProvider.class);
    }
}
