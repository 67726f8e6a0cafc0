package com.oracle.svm.enterprise.core.aarch64;

import com.oracle.svm.enterprise.core.InterpreterStubOffsetPlugin;

/** Folds a call to {@link AArch64InterpreterStubs#offsetAbiGpArg5()}; deferred, GpArg5OffsetFunction folds it. */
final class AbiGpArg5OffsetPlugin extends InterpreterStubOffsetPlugin {
    AbiGpArg5OffsetPlugin() {
        // Name, replacement function and method reference all name offsetAbiGpArg5, which folds to
        // 5 * 8 = 40.
        super("offsetAbiGpArg5", GpArg5OffsetFunction.FUNCTION, AArch64InterpreterStubs::offsetAbiGpArg5);
    }
}
