package com.oracle.svm.enterprise.core.aarch64;

import com.oracle.svm.enterprise.core.InterpreterStubOffsetPlugin;

/** Folds a call to {@link AArch64InterpreterStubs#offsetAbiGpArg6()}; deferred, GpArg6OffsetFunction folds it. */
final class AbiGpArg6OffsetPlugin extends InterpreterStubOffsetPlugin {
    AbiGpArg6OffsetPlugin() {
        // Name, replacement function and method reference all name offsetAbiGpArg6, which folds to
        // 6 * 8 = 48.
        super("offsetAbiGpArg6", GpArg6OffsetFunction.FUNCTION, AArch64InterpreterStubs::offsetAbiGpArg6);
    }
}
