package com.oracle.svm.enterprise.core.amd64;

import com.oracle.svm.enterprise.core.InterpreterStubOffsetPlugin;

/** Folds a call to {@link AMD64InterpreterStubs#offsetAbiFpArg4()}; deferred, AbiFpArg4OffsetReplacement folds it. */
final class OffsetAbiFpArg4Plugin extends InterpreterStubOffsetPlugin {
    OffsetAbiFpArg4Plugin() {
        // Name, replacement function and method reference all name offsetAbiFpArg4, which folds to
        // 10 * 8 = 80.
        super("offsetAbiFpArg4", AbiFpArg4OffsetReplacement.FUNCTION, AMD64InterpreterStubs::offsetAbiFpArg4);
    }
}
