package com.oracle.svm.enterprise.core.aarch64;

import com.oracle.svm.enterprise.core.InterpreterStubOffsetPlugin;

/** Folds a call to {@link AArch64InterpreterStubs#offsetAbiGpArg4()}; deferred, GpArg4OffsetFunction folds it. */
final class OffsetAbiGpArg4Plugin extends InterpreterStubOffsetPlugin {
    OffsetAbiGpArg4Plugin() {
        // Name, replacement function and method reference all name offsetAbiGpArg4, which folds to
        // 4 * 8 = 32.
        super("offsetAbiGpArg4", GpArg4OffsetFunction.FUNCTION, AArch64InterpreterStubs::offsetAbiGpArg4);
    }
}
