// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.graal.code;

import jdk.graal.compiler.phases.util.Providers;

import jdk.graal.compiler.lir.asm.CompilationResultBuilder;

/** The back end that turns graphs into machine code for the image. */
public class SubstrateBackend {
    private final Providers providers;

    protected SubstrateBackend(Providers providers) {
        this.providers = providers;
    }

    public Providers getProviders() {
        return providers;
    }

    public static Object randomizeRuntimeCodeOffset(CompilationResultBuilder arg0, Object arg1) {
        return null;
    }
}
