package com.oracle.svm.enterprise.core.aarch64;

import com.oracle.svm.enterprise.core.InterpreterStubOffsetPlugin;

/** Folds a call to {@link AArch64InterpreterStubs#offsetAbiFpArg5()}; deferred, FpArg5OffsetFunction folds it. */
final class OffsetAbiFpArg5Plugin extends InterpreterStubOffsetPlugin {
    OffsetAbiFpArg5Plugin() {
        // Name, replacement function and method reference all name offsetAbiFpArg5, which folds to
        // 13 * 8 = 104.
        super("offsetAbiFpArg5", FpArg5OffsetFunction.FUNCTION, AArch64InterpreterStubs::offsetAbiFpArg5);
    }
}
