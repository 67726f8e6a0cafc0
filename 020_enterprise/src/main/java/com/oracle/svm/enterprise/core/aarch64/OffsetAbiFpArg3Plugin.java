package com.oracle.svm.enterprise.core.aarch64;

import com.oracle.svm.enterprise.core.InterpreterStubOffsetPlugin;

/** Folds a call to {@link AArch64InterpreterStubs#offsetAbiFpArg3()}; deferred, FpArg3OffsetFunction folds it. */
final class OffsetAbiFpArg3Plugin extends InterpreterStubOffsetPlugin {
    OffsetAbiFpArg3Plugin() {
        // Name, replacement function and method reference all name offsetAbiFpArg3, which folds to
        // 11 * 8 = 88.
        super("offsetAbiFpArg3", FpArg3OffsetFunction.FUNCTION, AArch64InterpreterStubs::offsetAbiFpArg3);
    }
}
