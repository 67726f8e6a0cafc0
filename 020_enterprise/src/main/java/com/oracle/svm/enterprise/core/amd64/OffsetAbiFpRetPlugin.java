package com.oracle.svm.enterprise.core.amd64;

import com.oracle.svm.enterprise.core.InterpreterStubOffsetPlugin;

/** Folds a call to {@link AMD64InterpreterStubs#offsetAbiFpRet()}; deferred, AbiFpRetOffsetReplacement folds it. */
final class OffsetAbiFpRetPlugin extends InterpreterStubOffsetPlugin {
    OffsetAbiFpRetPlugin() {
        // Name, replacement function and method reference all name offsetAbiFpRet, which folds to
        // 15 * 8 = 120.
        super("offsetAbiFpRet", AbiFpRetOffsetReplacement.FUNCTION, AMD64InterpreterStubs::offsetAbiFpRet);
    }
}
