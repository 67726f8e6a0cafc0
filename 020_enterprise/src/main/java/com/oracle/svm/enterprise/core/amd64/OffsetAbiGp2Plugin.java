package com.oracle.svm.enterprise.core.amd64;

import com.oracle.svm.enterprise.core.InterpreterStubOffsetPlugin;

/** Folds a call to {@link AMD64InterpreterStubs#offsetAbiGp2()}; deferred, AbiGp2OffsetReplacement folds it. */
final class OffsetAbiGp2Plugin extends InterpreterStubOffsetPlugin {
    OffsetAbiGp2Plugin() {
        // Name, replacement function and method reference all name offsetAbiGp2, which folds to 2
        // * 8 = 16.
        super("offsetAbiGp2", AbiGp2OffsetReplacement.FUNCTION, AMD64InterpreterStubs::offsetAbiGp2);
    }
}
