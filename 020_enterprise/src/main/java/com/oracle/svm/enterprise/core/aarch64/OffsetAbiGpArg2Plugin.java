package com.oracle.svm.enterprise.core.aarch64;

import com.oracle.svm.enterprise.core.InterpreterStubOffsetPlugin;

/** Folds a call to {@link AArch64InterpreterStubs#offsetAbiGpArg2()}; deferred, GpArg2OffsetFunction folds it. */
final class OffsetAbiGpArg2Plugin extends InterpreterStubOffsetPlugin {
    OffsetAbiGpArg2Plugin() {
        // Name, replacement function and method reference all name offsetAbiGpArg2, which folds to
        // 2 * 8 = 16.
        super("offsetAbiGpArg2", GpArg2OffsetFunction.FUNCTION, AArch64InterpreterStubs::offsetAbiGpArg2);
    }
}
