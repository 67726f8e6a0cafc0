// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.graal.code;

import jdk.graal.compiler.phases.util.Providers;

import jdk.graal.compiler.lir.asm.CompilationResultBuilder;

/** The back end that turns graphs into machine code for the image. */
public class SubstrateBackend extends jdk.graal.compiler.core.target.Backend {
    private final Providers providers;

    protected SubstrateBackend(Providers providers) {
        this.providers = providers;
    }

    @Override
    public Providers getProviders() {
        return providers;
    }

    /** Whether the method's code starts at a random offset; the stand-in builds no runtime code, so none does. */
    public static boolean shouldRandomizeRuntimeCodeOffset(com.oracle.svm.core.meta.SharedMethod method) {
        return false;
    }

    /** Pads the start of runtime-compiled code by a random offset, the padding emitted by the consumer. */
    public static void randomizeRuntimeCodeOffset(CompilationResultBuilder crb, java.util.function.IntConsumer padding) {
        throw new UnsupportedOperationException("runtime code exists only in a built image");
    }
}
