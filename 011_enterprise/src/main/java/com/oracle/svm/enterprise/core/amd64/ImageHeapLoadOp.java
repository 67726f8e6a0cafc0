/*
 * Emits an x86-64 LIR instruction that puts the address of an image heap object into a register by
 * adding a displacement, computed from the constant, to the reserved heap base register with one
 * LEA. When memory masking is enabled, the mask is applied to that register afterward. Through
 * LoadConstantOp, other compiler phases can read the constant and its result register.
 */
package com.oracle.svm.enterprise.core.amd64;

import com.oracle.svm.core.ReservedRegisters;
import com.oracle.svm.core.graal.amd64.SubstrateAMD64Backend;

import jdk.graal.compiler.asm.amd64.AMD64Address;
import jdk.graal.compiler.asm.amd64.AMD64MacroAssembler;
import jdk.graal.compiler.core.common.Stride;
import jdk.graal.compiler.core.common.type.CompressibleConstant;
import jdk.graal.compiler.lir.LIRInstruction;
import jdk.graal.compiler.lir.LIRInstructionClass;
import jdk.graal.compiler.lir.StandardOp;
import jdk.graal.compiler.lir.amd64.AMD64LIRInstruction;
import jdk.graal.compiler.lir.asm.CompilationResultBuilder;
import jdk.vm.ci.code.Register;
import jdk.vm.ci.code.ValueUtil;
import jdk.vm.ci.meta.AllocatableValue;
import jdk.vm.ci.meta.Constant;
import jdk.vm.ci.meta.ConstantReflectionProvider;

/**
 * Loads the address of an uncompressed image heap constant, computed relative to the heap base
 * register.
 */
final class ImageHeapLoadOp extends AMD64LIRInstruction implements StandardOp.LoadConstantOp {
    public static final LIRInstructionClass<ImageHeapLoadOp> TYPE = LIRInstructionClass.create(ImageHeapLoadOp.class);

    /**
     * The result must be a register, and the HINT flag lets the register allocator prefer a hinted
     * register for it.
     */
    @LIRInstruction.Def({LIRInstruction.OperandFlag.REG, LIRInstruction.OperandFlag.HINT}) private AllocatableValue result;
    private final CompressibleConstant constant;

    ImageHeapLoadOp(AllocatableValue result, CompressibleConstant constant) {
        super(TYPE);
        this.result = result;
        this.constant = constant;
    }

    @Override
    public Constant getConstant() {
        return constant;
    }

    @Override
    public AllocatableValue getResult() {
        return result;
    }

    @Override
    public void emitCode(CompilationResultBuilder crb, AMD64MacroAssembler masm) {
        // The address is formed as a plain, uncompressed reference, so the constant must not be in
        // compressed form.
        assert !constant.isCompressed();
        ConstantReflectionProvider constantReflection = crb.getConstantReflection();
        Register heapBaseRegister = ReservedRegisters.singleton().getHeapBaseRegister();
        // Base is the heap base register with no index and stride 1, so the effective address is
        // heap base plus this constant's displacement, and the annotation ties that displacement
        // to the constant.
        AMD64Address addr = new AMD64Address(heapBaseRegister, Register.None, Stride.S1,
                        SubstrateAMD64Backend.addressDisplacement(this.constant, constantReflection),
                        SubstrateAMD64Backend.addressDisplacementAnnotation(this.constant));

        // LEA only computes the address and never reads memory at it.
        masm.leaq(ValueUtil.asRegister(this.result), addr);
        // The cast assumes the assembler is an EnterpriseAMD64Assembler whenever masking is on.
        if (MemoryMaskingSupport.isMemoryMaskingEnabled()) {
            ((EnterpriseAMD64Assembler) masm).applyMemoryMask();
        }
    }

    @Override
    public boolean canRematerializeToStack() {
        // LEA can only write a register, so this value cannot be produced straight into a stack
        // slot.
        return false;
    }
}
