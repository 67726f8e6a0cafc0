package com.oracle.svm.enterprise.core.aarch64;

import com.oracle.svm.enterprise.core.InterpreterStubOffsetPlugin;

/** Folds a call to {@link AArch64InterpreterStubs#offsetAbiFpArg6()}; deferred, FpArg6OffsetFunction folds it. */
final class OffsetAbiFpArg6Plugin extends InterpreterStubOffsetPlugin {
    OffsetAbiFpArg6Plugin() {
        // Name, replacement function and method reference all name offsetAbiFpArg6, which folds to
        // 14 * 8 = 112.
        super("offsetAbiFpArg6", FpArg6OffsetFunction.FUNCTION, AArch64InterpreterStubs::offsetAbiFpArg6);
    }
}
