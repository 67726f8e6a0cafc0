// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.lir.aarch64;

import jdk.graal.compiler.asm.aarch64.AArch64MacroAssembler;
import jdk.graal.compiler.lir.asm.CompilationResultBuilder;
import jdk.graal.compiler.lir.LIRInstructionClass;
import jdk.graal.compiler.asm.aarch64.AArch64Address;

public class AArch64LIRInstruction {

    public void emitCode(CompilationResultBuilder crb, AArch64MacroAssembler masm) {
    }
    public AArch64LIRInstruction(LIRInstructionClass arg0) { }
    public static Object REG;
    public static AArch64Address IMMEDIATE_SIGNED_UNSCALED;
    public static AArch64Address IMMEDIATE_PRE_INDEXED;

    public static class Alive {
    }

    public static class Temp {
    }
}
