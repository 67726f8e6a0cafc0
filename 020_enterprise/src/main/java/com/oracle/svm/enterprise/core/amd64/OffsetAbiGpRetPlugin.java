package com.oracle.svm.enterprise.core.amd64;

import com.oracle.svm.enterprise.core.InterpreterStubOffsetPlugin;

/** Folds a call to {@link AMD64InterpreterStubs#offsetAbiGpRet()}; deferred, OffsetAbiGpRetFunction folds it. */
final class OffsetAbiGpRetPlugin extends InterpreterStubOffsetPlugin {
    OffsetAbiGpRetPlugin() {
        // Name, replacement function and method reference all name offsetAbiGpRet, which folds to
        // 14 * 8 = 112.
        super("offsetAbiGpRet", OffsetAbiGpRetFunction.FUNCTION, AMD64InterpreterStubs::offsetAbiGpRet);
    }
}
