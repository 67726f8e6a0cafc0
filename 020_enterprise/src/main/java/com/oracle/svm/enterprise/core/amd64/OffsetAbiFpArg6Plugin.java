package com.oracle.svm.enterprise.core.amd64;

import com.oracle.svm.enterprise.core.InterpreterStubOffsetPlugin;

/** Folds a call to {@link AMD64InterpreterStubs#offsetAbiFpArg6()}; deferred, AbiFpArg6OffsetReplacement folds it. */
final class OffsetAbiFpArg6Plugin extends InterpreterStubOffsetPlugin {
    OffsetAbiFpArg6Plugin() {
        // Name, replacement function and method reference all name offsetAbiFpArg6, which folds to
        // 12 * 8 = 96.
        super("offsetAbiFpArg6", AbiFpArg6OffsetReplacement.FUNCTION, AMD64InterpreterStubs::offsetAbiFpArg6);
    }
}
