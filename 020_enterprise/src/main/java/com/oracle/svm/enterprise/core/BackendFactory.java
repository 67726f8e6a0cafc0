/*
 * Abstract factory that builds the Substrate compiler backend from a set of providers; the
 * concrete subclass is looked up among the image singletons.
 */
package com.oracle.svm.enterprise.core;

import com.oracle.svm.core.graal.code.SubstrateBackend;

import jdk.graal.compiler.phases.util.Providers;

import org.graalvm.nativeimage.ImageSingletons;

public abstract class BackendFactory {

    public abstract SubstrateBackend createBackend(Providers providers);

    public static BackendFactory instance() {
        return ImageSingletons.lookup(BackendFactory.class);
    }
}
