package com.oracle.svm.enterprise.core.aarch64;

import com.oracle.svm.enterprise.core.InterpreterStubOffsetPlugin;

/** Folds a call to {@link AArch64InterpreterStubs#offsetAbiSpReg()}; deferred, OffsetAbiSpRegFunction folds it. */
final class AbiSpRegOffsetPlugin extends InterpreterStubOffsetPlugin {
    AbiSpRegOffsetPlugin() {
        // Name, replacement function and method reference all name offsetAbiSpReg, which folds to
        // 18 * 8 = 144.
        super("offsetAbiSpReg", OffsetAbiSpRegFunction.FUNCTION, AArch64InterpreterStubs::offsetAbiSpReg);
    }
}
