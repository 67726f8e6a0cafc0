package com.oracle.svm.enterprise.core.amd64;

import com.oracle.svm.enterprise.core.InterpreterStubOffsetPlugin;

/** Folds a call to {@link AMD64InterpreterStubs#offsetAbiSpReg()}; deferred, OffsetAbiSpRegFunction folds it. */
final class OffsetAbiSpRegPlugin extends InterpreterStubOffsetPlugin {
    OffsetAbiSpRegPlugin() {
        // Name, replacement function and method reference all name offsetAbiSpReg, which folds to
        // 16 * 8 = 128.
        super("offsetAbiSpReg", OffsetAbiSpRegFunction.FUNCTION, AMD64InterpreterStubs::offsetAbiSpReg);
    }
}
