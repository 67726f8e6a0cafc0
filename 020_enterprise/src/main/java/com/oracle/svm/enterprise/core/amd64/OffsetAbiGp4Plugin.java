package com.oracle.svm.enterprise.core.amd64;

import com.oracle.svm.enterprise.core.InterpreterStubOffsetPlugin;

/** Folds a call to {@link AMD64InterpreterStubs#offsetAbiGp4()}; deferred, OffsetAbiGp4Function folds it. */
final class OffsetAbiGp4Plugin extends InterpreterStubOffsetPlugin {
    OffsetAbiGp4Plugin() {
        // Name, replacement function and method reference all name offsetAbiGp4, which folds to 4
        // * 8 = 32.
        super("offsetAbiGp4", OffsetAbiGp4Function.FUNCTION, AMD64InterpreterStubs::offsetAbiGp4);
    }
}
