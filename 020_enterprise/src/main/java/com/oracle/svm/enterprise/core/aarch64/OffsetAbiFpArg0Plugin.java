package com.oracle.svm.enterprise.core.aarch64;

import com.oracle.svm.enterprise.core.InterpreterStubOffsetPlugin;

/** Folds a call to {@link AArch64InterpreterStubs#offsetAbiFpArg0()}; deferred, FpArg0OffsetFunction folds it. */
final class OffsetAbiFpArg0Plugin extends InterpreterStubOffsetPlugin {
    OffsetAbiFpArg0Plugin() {
        // Name, replacement function and method reference all name offsetAbiFpArg0, which folds to
        // 8 * 8 = 64.
        super("offsetAbiFpArg0", FpArg0OffsetFunction.FUNCTION, AArch64InterpreterStubs::offsetAbiFpArg0);
    }
}
