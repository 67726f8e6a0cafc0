package com.oracle.svm.enterprise.core.aarch64;

import com.oracle.svm.enterprise.core.InterpreterStubOffsetPlugin;

/** Folds a call to {@link AArch64InterpreterStubs#offsetAbiGpArg7()}; deferred, GpArg7OffsetFunction folds it. */
final class AbiGpArg7OffsetPlugin extends InterpreterStubOffsetPlugin {
    AbiGpArg7OffsetPlugin() {
        // Name, replacement function and method reference all name offsetAbiGpArg7, which folds to
        // 7 * 8 = 56.
        super("offsetAbiGpArg7", GpArg7OffsetFunction.FUNCTION, AArch64InterpreterStubs::offsetAbiGpArg7);
    }
}
