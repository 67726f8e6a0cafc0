/*
 * Turns a masked address's operands into one offset register. The operand annotations tell the
 * register allocator that result is written, base and index are read and may be absent (ILLEGAL),
 * and scratch is a temporary whose value is lost. The constructor only records operands and
 * constants; emitCode does all the work when code is emitted.
 */
package com.oracle.svm.enterprise.core.amd64;

import static jdk.vm.ci.code.ValueUtil.asRegister;
import static jdk.vm.ci.code.ValueUtil.isIllegal;

import jdk.graal.compiler.asm.amd64.AMD64Address;
import jdk.graal.compiler.asm.amd64.AMD64MacroAssembler;
import jdk.graal.compiler.core.common.NumUtil;
import jdk.graal.compiler.core.common.Stride;
import jdk.graal.compiler.lir.LIRInstruction;
import jdk.graal.compiler.lir.LIRInstructionClass;
import jdk.graal.compiler.lir.amd64.AMD64LIRInstruction;
import jdk.graal.compiler.lir.asm.CompilationResultBuilder;
import jdk.vm.ci.code.Register;
import jdk.vm.ci.meta.AllocatableValue;

/**
 * Computes the masked offset of a {@link MaskingAddressNode}: index * stride + displacement, plus
 * the base unless the base is the heap base, and-ed with the mask. The address then reads
 * heap base (or fallback base) + offset, so even a speculative access stays within mask + 1 bytes.
 */
final class MaskingLIROp extends AMD64LIRInstruction {
    /**
     * Describes the operand fields to the LIR framework.
     */
    public static final LIRInstructionClass TYPE = LIRInstructionClass.create(MaskingLIROp.class);

    @LIRInstruction.Def({LIRInstruction.OperandFlag.REG}) private AllocatableValue result;
    @LIRInstruction.Use({LIRInstruction.OperandFlag.REG, LIRInstruction.OperandFlag.ILLEGAL}) private AllocatableValue base;
    @LIRInstruction.Use({LIRInstruction.OperandFlag.REG, LIRInstruction.OperandFlag.ILLEGAL}) private AllocatableValue index;
    /**
     * Receives the mask when it does not fit a sign-extended 32-bit immediate.
     */
    @LIRInstruction.Temp({LIRInstruction.OperandFlag.REG}) private AllocatableValue scratch;
    private final int displacement;
    private final Stride stride;
    private final long mask;
    /**
     * When set, the base register is not added to the sum even if base is legal.
     */
    private final boolean baseIsHeapBase;

    MaskingLIROp(AllocatableValue result, AllocatableValue base, AllocatableValue index, AllocatableValue scratch, int displacement, Stride stride, long mask, boolean baseIsHeapBase) {
        super(TYPE);
        this.result = result;
        this.base = base;
        this.index = index;
        this.scratch = scratch;
        this.displacement = displacement;
        this.stride = stride;
        this.mask = mask;
        this.baseIsHeapBase = baseIsHeapBase;
    }

    @Override
    public void emitCode(CompilationResultBuilder crb, AMD64MacroAssembler masm) {
        Register resultRegister = asRegister(result);
        // An absent base or index becomes Register.None, so leaq adds only what is present; with
        // both absent the result is just the displacement.
        Register baseRegister = baseIsHeapBase || isIllegal(base) ? Register.None : asRegister(base);
        Register indexRegister = isIllegal(index) ? Register.None : asRegister(index);
        masm.leaq(resultRegister, new AMD64Address(baseRegister, indexRegister, stride, displacement));
        // andq takes a 32-bit immediate that the processor sign-extends to 64 bits, so only masks
        // within int range are emitted directly. Example: a compression shift of 0 gives a mask of
        // 2^32 - 1 = 4294967295, above Integer.MAX_VALUE, so it is first loaded into scratch.
        if (NumUtil.isInt(mask)) {
            masm.andq(resultRegister, (int) mask);
        } else {
            Register maskRegister = asRegister(scratch);
            masm.movq(maskRegister, mask);
            masm.andq(resultRegister, maskRegister);
        }
    }
}
