package com.oracle.svm.enterprise.core.amd64;

import com.oracle.svm.enterprise.core.InterpreterStubOffsetPlugin;

/** Folds a call to {@link AMD64InterpreterStubs#offsetAbiGp5()}; deferred, OffsetAbiGp5Function folds it. */
final class OffsetAbiGp5Plugin extends InterpreterStubOffsetPlugin {
    OffsetAbiGp5Plugin() {
        // Name, replacement function and method reference all name offsetAbiGp5, which folds to 5
        // * 8 = 40.
        super("offsetAbiGp5", OffsetAbiGp5Function.FUNCTION, AMD64InterpreterStubs::offsetAbiGp5);
    }
}
