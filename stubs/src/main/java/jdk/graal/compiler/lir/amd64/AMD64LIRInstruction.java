// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.lir.amd64;

import jdk.graal.compiler.asm.amd64.AMD64MacroAssembler;
import jdk.graal.compiler.lir.asm.CompilationResultBuilder;
import jdk.graal.compiler.lir.LIRInstructionClass;

public class AMD64LIRInstruction extends jdk.graal.compiler.lir.LIRInstruction {

    /**
     * Emits nothing here; in the compiler each instruction emits its own code.
     */
    public void emitCode(CompilationResultBuilder crb, AMD64MacroAssembler masm) {
    }
    public AMD64LIRInstruction(LIRInstructionClass arg0) { }
}
