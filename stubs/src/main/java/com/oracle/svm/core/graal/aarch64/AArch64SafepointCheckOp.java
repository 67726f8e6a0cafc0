// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.graal.aarch64;

import jdk.graal.compiler.asm.aarch64.AArch64Assembler;
import jdk.graal.compiler.asm.aarch64.AArch64MacroAssembler;
import jdk.graal.compiler.lir.asm.CompilationResultBuilder;

public class AArch64SafepointCheckOp {

    /**
     * Emits nothing here, unlike the real op, which emits the safepoint check.
     */
    public void emitCode(CompilationResultBuilder arg0, AArch64MacroAssembler arg1) {
    }

    public AArch64Assembler.ConditionFlag getConditionFlag() {
        return null;
    }
}
