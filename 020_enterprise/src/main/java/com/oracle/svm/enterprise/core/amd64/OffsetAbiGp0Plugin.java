package com.oracle.svm.enterprise.core.amd64;

import com.oracle.svm.enterprise.core.InterpreterStubOffsetPlugin;

/** Folds a call to {@link AMD64InterpreterStubs#offsetAbiGp0()}; deferred, AbiGp0OffsetReplacement folds it. */
final class OffsetAbiGp0Plugin extends InterpreterStubOffsetPlugin {
    OffsetAbiGp0Plugin() {
        // Name, replacement function and method reference all name offsetAbiGp0, which folds to 0
        // * 8 = 0.
        super("offsetAbiGp0", AbiGp0OffsetReplacement.FUNCTION, AMD64InterpreterStubs::offsetAbiGp0);
    }
}
