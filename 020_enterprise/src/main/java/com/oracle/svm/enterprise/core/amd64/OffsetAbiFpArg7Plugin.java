package com.oracle.svm.enterprise.core.amd64;

import com.oracle.svm.enterprise.core.InterpreterStubOffsetPlugin;

/** Folds a call to {@link AMD64InterpreterStubs#offsetAbiFpArg7()}; deferred, AbiFpArg7OffsetReplacement folds it. */
final class OffsetAbiFpArg7Plugin extends InterpreterStubOffsetPlugin {
    OffsetAbiFpArg7Plugin() {
        // Name, replacement function and method reference all name offsetAbiFpArg7, which folds to
        // 13 * 8 = 104.
        super("offsetAbiFpArg7", AbiFpArg7OffsetReplacement.FUNCTION, AMD64InterpreterStubs::offsetAbiFpArg7);
    }
}
