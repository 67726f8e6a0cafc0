// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.graal;

import com.oracle.svm.core.graal.meta.RuntimeConfiguration;

import org.graalvm.nativeimage.ImageSingletons;

/** The builder's singleton for run-time compilation of Truffle code: it keeps the run-time configuration. */
public class TruffleRuntimeCompilationSupport {
    private final RuntimeConfiguration runtimeConfig;

    public TruffleRuntimeCompilationSupport(RuntimeConfiguration runtimeConfig) {
        this.runtimeConfig = runtimeConfig;
    }

    public static RuntimeConfiguration getRuntimeConfig() {
        return ImageSingletons.lookup(TruffleRuntimeCompilationSupport.class).runtimeConfig;
    }
}
