package com.oracle.svm.enterprise.core.amd64;

import com.oracle.svm.enterprise.core.InterpreterStubOffsetPlugin;

/** Folds a call to {@link AMD64InterpreterStubs#offsetAbiGp1()}; deferred, AbiGp1OffsetReplacement folds it. */
final class OffsetAbiGp1Plugin extends InterpreterStubOffsetPlugin {
    OffsetAbiGp1Plugin() {
        // Name, replacement function and method reference all name offsetAbiGp1, which folds to 1
        // * 8 = 8.
        super("offsetAbiGp1", AbiGp1OffsetReplacement.FUNCTION, AMD64InterpreterStubs::offsetAbiGp1);
    }
}
