package com.oracle.svm.enterprise.core.aarch64;

import com.oracle.svm.enterprise.core.InterpreterStubOffsetPlugin;

/** Folds a call to {@link AArch64InterpreterStubs#offsetAbiFpArg7()}; deferred, FpArg7OffsetFunction folds it. */
final class OffsetAbiFpArg7Plugin extends InterpreterStubOffsetPlugin {
    OffsetAbiFpArg7Plugin() {
        // Name, replacement function and method reference all name offsetAbiFpArg7, which folds to
        // 15 * 8 = 120.
        super("offsetAbiFpArg7", FpArg7OffsetFunction.FUNCTION, AArch64InterpreterStubs::offsetAbiFpArg7);
    }
}
