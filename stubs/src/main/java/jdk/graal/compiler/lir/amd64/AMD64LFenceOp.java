// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.lir.amd64;

import jdk.graal.compiler.asm.amd64.AMD64MacroAssembler;
import jdk.graal.compiler.lir.LIRInstructionClass;
import jdk.graal.compiler.lir.asm.CompilationResultBuilder;

/** A load fence: no later load starts, even speculatively, before the earlier ones are done. */
public class AMD64LFenceOp extends AMD64LIRInstruction {
    public static final LIRInstructionClass TYPE = LIRInstructionClass.create(AMD64LFenceOp.class);

    public AMD64LFenceOp() {
        super(TYPE);
    }

    @Override
    public void emitCode(CompilationResultBuilder crb, AMD64MacroAssembler masm) {
        masm.lfence();
    }
}
