package com.oracle.svm.enterprise.core.aarch64;

import com.oracle.svm.enterprise.core.InterpreterStubOffsetPlugin;

/** Folds a call to {@link AArch64InterpreterStubs#offsetAbiGpArg3()}; deferred, GpArg3OffsetFunction folds it. */
final class OffsetAbiGpArg3Plugin extends InterpreterStubOffsetPlugin {
    OffsetAbiGpArg3Plugin() {
        // Name, replacement function and method reference all name offsetAbiGpArg3, which folds to
        // 3 * 8 = 24.
        super("offsetAbiGpArg3", GpArg3OffsetFunction.FUNCTION, AArch64InterpreterStubs::offsetAbiGpArg3);
    }
}
