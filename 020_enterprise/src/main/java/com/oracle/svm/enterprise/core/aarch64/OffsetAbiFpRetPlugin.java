package com.oracle.svm.enterprise.core.aarch64;

import com.oracle.svm.enterprise.core.InterpreterStubOffsetPlugin;

/** Folds a call to {@link AArch64InterpreterStubs#offsetAbiFpRet()}; deferred, FpRetOffsetFunction folds it. */
final class OffsetAbiFpRetPlugin extends InterpreterStubOffsetPlugin {
    OffsetAbiFpRetPlugin() {
        // Name, replacement function and method reference all name offsetAbiFpRet, which folds to
        // 17 * 8 = 136.
        super("offsetAbiFpRet", FpRetOffsetFunction.FUNCTION, AArch64InterpreterStubs::offsetAbiFpRet);
    }
}
