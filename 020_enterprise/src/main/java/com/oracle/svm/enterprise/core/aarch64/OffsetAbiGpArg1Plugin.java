package com.oracle.svm.enterprise.core.aarch64;

import com.oracle.svm.enterprise.core.InterpreterStubOffsetPlugin;

/** Folds a call to {@link AArch64InterpreterStubs#offsetAbiGpArg1()}; deferred, GpArg1OffsetFunction folds it. */
final class OffsetAbiGpArg1Plugin extends InterpreterStubOffsetPlugin {
    OffsetAbiGpArg1Plugin() {
        // Name, replacement function and method reference all name offsetAbiGpArg1, which folds to
        // 1 * 8 = 8.
        super("offsetAbiGpArg1", GpArg1OffsetFunction.FUNCTION, AArch64InterpreterStubs::offsetAbiGpArg1);
    }
}
