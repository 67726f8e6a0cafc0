/*
 * A LIR instruction that puts an object constant's absolute address into a register without
 * loading from memory. It computes the address as the heap base register plus the constant's
 * displacement from that base, using a single leaq. Through the LoadConstantOp methods it reports
 * which constant it materializes and which register receives it. emitCode handles only
 * uncompressed constants.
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

final class HeapBaseConstantLoadOp extends AMD64LIRInstruction implements StandardOp.LoadConstantOp {
    /**
     * A descriptor shared by every instance, built once and passed to the superclass constructor.
     */
    public static final LIRInstructionClass<HeapBaseConstantLoadOp> TYPE = LIRInstructionClass.create(HeapBaseConstantLoadOp.class);

    /**
     * The register this op defines. REG requires a register operand, and HINT marks it as eligible
     * for an allocation hint.
     */
    @LIRInstruction.Def({LIRInstruction.OperandFlag.REG, LIRInstruction.OperandFlag.HINT}) private AllocatableValue result;
    /**
     * The constant whose address is taken; it must be uncompressed by the time code is emitted.
     */
    private final CompressibleConstant constant;

    HeapBaseConstantLoadOp(AllocatableValue result, CompressibleConstant constant) {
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
        // Only uncompressed constants are valid here, because the leaq below yields a full
        // address; when assertions are enabled, a compressed constant fails at this line.
        assert !constant.isCompressed();
        ConstantReflectionProvider constantReflection = crb.getConstantReflection();
        // The heap base comes from the reserved-registers singleton, so the emitted address is
        // relative to the register that singleton reports.
        Register heapBase = ReservedRegisters.singleton().getHeapBaseRegister();
        /* Create an AMD64Address that represents the address of the constant relative to heapBase */
        AMD64Address address = new AMD64Address(heapBase, Register.None, Stride.S1, SubstrateAMD64Backend.addressDisplacement(constant, constantReflection),
                        SubstrateAMD64Backend.addressDisplacementAnnotation(constant));
        /* Write the absolute address of the object to result */
        masm.leaq(ValueUtil.asRegister(result), address);
    }
}
