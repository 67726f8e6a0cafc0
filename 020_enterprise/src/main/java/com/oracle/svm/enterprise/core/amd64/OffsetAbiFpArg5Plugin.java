package com.oracle.svm.enterprise.core.amd64;

import com.oracle.svm.enterprise.core.InterpreterStubOffsetPlugin;

/** Folds a call to {@link AMD64InterpreterStubs#offsetAbiFpArg5()}; deferred, AbiFpArg5OffsetReplacement folds it. */
final class OffsetAbiFpArg5Plugin extends InterpreterStubOffsetPlugin {
    OffsetAbiFpArg5Plugin() {
        // Name, replacement function and method reference all name offsetAbiFpArg5, which folds to
        // 11 * 8 = 88.
        super("offsetAbiFpArg5", AbiFpArg5OffsetReplacement.FUNCTION, AMD64InterpreterStubs::offsetAbiFpArg5);
    }
}
