package com.oracle.svm.enterprise.core.amd64;

import com.oracle.svm.enterprise.core.InterpreterStubOffsetPlugin;

/** Folds a call to {@link AMD64InterpreterStubs#offsetAbiGp3()}; deferred, AbiGp3OffsetReplacement folds it. */
final class OffsetAbiGp3Plugin extends InterpreterStubOffsetPlugin {
    OffsetAbiGp3Plugin() {
        // Name, replacement function and method reference all name offsetAbiGp3, which folds to 3
        // * 8 = 24.
        super("offsetAbiGp3", AbiGp3OffsetReplacement.FUNCTION, AMD64InterpreterStubs::offsetAbiGp3);
    }
}
