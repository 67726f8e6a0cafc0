package com.oracle.svm.enterprise.core.aarch64;

import com.oracle.svm.enterprise.core.InterpreterStubOffsetPlugin;

/** Folds a call to {@link AArch64InterpreterStubs#offsetAbiFpArg1()}; deferred, FpArg1OffsetFunction folds it. */
final class OffsetAbiFpArg1Plugin extends InterpreterStubOffsetPlugin {
    OffsetAbiFpArg1Plugin() {
        // Name, replacement function and method reference all name offsetAbiFpArg1, which folds to
        // 9 * 8 = 72.
        super("offsetAbiFpArg1", FpArg1OffsetFunction.FUNCTION, AArch64InterpreterStubs::offsetAbiFpArg1);
    }
}
