package com.oracle.svm.enterprise.core.aarch64;

import com.oracle.svm.enterprise.core.InterpreterStubOffsetPlugin;

/** Folds a call to {@link AArch64InterpreterStubs#offsetAbiGpRet()}; deferred, GpRetOffsetFunction folds it. */
final class AbiGpRetOffsetPlugin extends InterpreterStubOffsetPlugin {
    AbiGpRetOffsetPlugin() {
        // Name, replacement function and method reference all name offsetAbiGpRet, which folds to
        // 16 * 8 = 128.
        super("offsetAbiGpRet", GpRetOffsetFunction.FUNCTION, AArch64InterpreterStubs::offsetAbiGpRet);
    }
}
