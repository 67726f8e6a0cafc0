// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.lir.aarch64;

import jdk.graal.compiler.asm.aarch64.AArch64MacroAssembler;
import jdk.graal.compiler.lir.asm.CompilationResultBuilder;
import jdk.graal.compiler.lir.LIRInstructionClass;

public class AArch64LIRInstruction extends jdk.graal.compiler.lir.LIRInstruction {

    /**
     * Emits nothing here; in the compiler each instruction emits its own code.
     */
    public void emitCode(CompilationResultBuilder crb, AArch64MacroAssembler masm) {
    }
    public AArch64LIRInstruction(LIRInstructionClass arg0) { }
}
