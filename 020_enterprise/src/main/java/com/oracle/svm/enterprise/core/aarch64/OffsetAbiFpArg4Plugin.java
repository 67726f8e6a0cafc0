package com.oracle.svm.enterprise.core.aarch64;

import com.oracle.svm.enterprise.core.InterpreterStubOffsetPlugin;

/** Folds a call to {@link AArch64InterpreterStubs#offsetAbiFpArg4()}; deferred, FpArg4OffsetFunction folds it. */
final class OffsetAbiFpArg4Plugin extends InterpreterStubOffsetPlugin {
    OffsetAbiFpArg4Plugin() {
        // Name, replacement function and method reference all name offsetAbiFpArg4, which folds to
        // 12 * 8 = 96.
        super("offsetAbiFpArg4", FpArg4OffsetFunction.FUNCTION, AArch64InterpreterStubs::offsetAbiFpArg4);
    }
}
