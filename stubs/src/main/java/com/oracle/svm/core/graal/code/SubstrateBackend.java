// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.graal.code;

import jdk.graal.compiler.lir.asm.CompilationResultBuilder;

public class SubstrateBackend {

    public static Object randomizeRuntimeCodeOffset(CompilationResultBuilder arg0, Object arg1) {
        return null;
    }
    public Object getProviders() { return null; }
}
