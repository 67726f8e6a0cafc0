package com.oracle.svm.enterprise.core.aarch64;

import com.oracle.svm.enterprise.core.InterpreterStubOffsetPlugin;

/** Folds a call to {@link AArch64InterpreterStubs#offsetAbiGpArg0()}; deferred, GpArg0OffsetFunction folds it. */
final class OffsetAbiGpArg0Plugin extends InterpreterStubOffsetPlugin {
    OffsetAbiGpArg0Plugin() {
        // Name, replacement function and method reference all name offsetAbiGpArg0, which folds to
        // 0 * 8 = 0.
        super("offsetAbiGpArg0", GpArg0OffsetFunction.FUNCTION, AArch64InterpreterStubs::offsetAbiGpArg0);
    }
}
