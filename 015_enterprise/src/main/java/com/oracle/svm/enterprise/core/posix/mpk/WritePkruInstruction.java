/*
 * Emits the WRPKRU instruction for the value that WritePkruNode has placed in rax, clearing rcx
 * and rdx first. Both registers are declared as temporaries, so the register allocator treats them
 * as clobbered and keeps no live values in them across the instruction.
 */
package com.oracle.svm.enterprise.core.posix.mpk;

import jdk.vm.ci.amd64.AMD64;
import jdk.vm.ci.amd64.AMD64Kind;
import jdk.vm.ci.code.RegisterValue;
import jdk.vm.ci.code.ValueUtil;
import jdk.vm.ci.meta.AllocatableValue;
import jdk.vm.ci.meta.Value;

import jdk.graal.compiler.asm.amd64.AMD64MacroAssembler;
import jdk.graal.compiler.core.common.LIRKind;
import jdk.graal.compiler.lir.LIRInstruction;
import jdk.graal.compiler.lir.LIRInstructionClass;
import jdk.graal.compiler.lir.Opcode;
import jdk.graal.compiler.lir.amd64.AMD64LIRInstruction;
import jdk.graal.compiler.lir.asm.CompilationResultBuilder;

@Opcode("WRPKRU")
public class WritePkruInstruction extends AMD64LIRInstruction {
    public static final LIRInstructionClass<WritePkruInstruction> TYPE = LIRInstructionClass.create(WritePkruInstruction.class);
    @Use protected Value pkruValue;
    @Temp(LIRInstruction.OperandFlag.REG) protected AllocatableValue tempRcx;
    @Temp(LIRInstruction.OperandFlag.REG) protected AllocatableValue tempRdx;

    public WritePkruInstruction(RegisterValue pkruValue) {
        super(TYPE);
        // WRPKRU takes its value from EAX, so the node must have moved the operand there.
        assert pkruValue.getRegister().equals(AMD64.rax);
        this.pkruValue = pkruValue;
        this.tempRcx = AMD64.rcx.asValue(LIRKind.value(AMD64Kind.DWORD));
        this.tempRdx = AMD64.rdx.asValue(LIRKind.value(AMD64Kind.DWORD));
    }

    @Override
    public void emitCode(CompilationResultBuilder crb, AMD64MacroAssembler masm) {
        // WRPKRU requires ECX and EDX to be zero, and xoring a register with itself zeroes it.
        masm.xorq(ValueUtil.asRegister(tempRcx), ValueUtil.asRegister(tempRcx));
        masm.xorq(ValueUtil.asRegister(tempRdx), ValueUtil.asRegister(tempRdx));
        // The instruction named in @Opcode is emitted as three raw bytes.
        masm.emitByte(0x0f);
        masm.emitByte(0x01);
        masm.emitByte(0xef);
    }
}
