package com.oracle.svm.enterprise.core.aarch64;

import com.oracle.svm.enterprise.core.InterpreterStubOffsetPlugin;

/** Folds a call to {@link AArch64InterpreterStubs#offsetAbiFpArg2()}; deferred, FpArg2OffsetFunction folds it. */
final class OffsetAbiFpArg2Plugin extends InterpreterStubOffsetPlugin {
    OffsetAbiFpArg2Plugin() {
        // Name, replacement function and method reference all name offsetAbiFpArg2, which folds to
        // 10 * 8 = 80.
        super("offsetAbiFpArg2", FpArg2OffsetFunction.FUNCTION, AArch64InterpreterStubs::offsetAbiFpArg2);
    }
}
