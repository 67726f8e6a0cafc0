/*
 * Emits a method return for software control flow integrity on AMD64. Instead of a plain return,
 * emitReturn pops the return address into the CFI target register and leaves through that
 * register, using either a checked or an unchecked return issued by the SoftwareCFIAssembler that
 * masm must be. The constructor fixes whether the check is made and takes the target register from
 * the CFI singleton, asserting that software CFI is in use.
 */
package com.oracle.svm.enterprise.core.amd64;

import com.oracle.svm.core.SubstrateControlFlowIntegrity;
import com.oracle.svm.core.SubstrateUtil;
import com.oracle.svm.core.graal.amd64.AMD64ReturnOp;

import jdk.graal.compiler.asm.amd64.AMD64MacroAssembler;
import jdk.graal.compiler.debug.Assertions;
import jdk.graal.compiler.lir.LIRInstruction;
import jdk.graal.compiler.lir.LIRInstructionClass;
import jdk.graal.compiler.lir.LIRValueUtil;
import jdk.graal.compiler.lir.Opcode;
import jdk.vm.ci.code.Register;
import jdk.vm.ci.code.ValueUtil;
import jdk.vm.ci.meta.AllocatableValue;
import jdk.vm.ci.meta.Value;

/**
 * Return operation for software control flow integrity.
 *
 * The return address is popped into the CFI target register and the return goes through that
 * register, optionally with a CFI check.
 */
@Opcode("CFI_RETURN")
public class ControlFlowIntegrityReturnOp extends AMD64ReturnOp {
    /**
     * Operand description for this op, built from the annotated fields below.
     */
    public static final LIRInstructionClass<ControlFlowIntegrityReturnOp> TYPE = LIRInstructionClass.create(ControlFlowIntegrityReturnOp.class);

    /**
     * Alive keeps the return value's register reserved until the op ends, so the allocator cannot
     * hand it to the temporary; ILLEGAL allows a void return.
     */
    @LIRInstruction.Alive({LIRInstruction.OperandFlag.REG, LIRInstruction.OperandFlag.ILLEGAL}) Value value;

    /**
     * Temp tells the register allocator that this register is overwritten during the op, here by
     * the pop of the return address.
     */
    @LIRInstruction.Temp({LIRInstruction.OperandFlag.REG, LIRInstruction.OperandFlag.ILLEGAL}) AllocatableValue cfiTargetRegister;

    /**
     * Chooses between a checked and an unchecked return in emitReturn.
     */
    private final boolean cfiCheck;
    /**
     * Passed on to checkedReturnTo and used only when cfiCheck is set.
     */
    private final boolean cfiFlag;

    public ControlFlowIntegrityReturnOp(Value x, boolean cfiCheck) {
        // Defaults cfiFlag to false.
        this(x, cfiCheck, false);
    }

    public ControlFlowIntegrityReturnOp(Value x, boolean cfiCheck, boolean cfiFlag) {
        super(TYPE, x);
        this.value = x;

        SubstrateControlFlowIntegrity.CFIOptions cfiMode = SubstrateControlFlowIntegrity.singleton().getCFIMode();
        assert SubstrateControlFlowIntegrity.useSoftwareCFI() : cfiMode;
        this.cfiCheck = cfiCheck;
        this.cfiFlag = cfiFlag;
        // Read Software CFI register
        this.cfiTargetRegister = SubstrateControlFlowIntegrity.singleton().getCFITargetRegister().asValue();
    }

    @Override
    protected void emitReturn(AMD64MacroAssembler masm) {
        if (cfiCheck) {
            // The pop overwrites the CFI register, so a returned value must sit in a different
            // register or it would be lost; void returns, with an illegal x, skip this test.
            assert !SubstrateUtil.assertionsEnabled() || ValueUtil.isIllegal(x) || LIRValueUtil.differentRegisters(value, cfiTargetRegister) : Assertions.errorMessage(value, cfiTargetRegister);

            Register cfi = ValueUtil.asRegister(cfiTargetRegister);
            masm.pop(cfi);
            ((SoftwareCFIAssembler) masm).checkedReturnTo(cfi, cfiFlag);
        } else {
            Register cfi = ValueUtil.asRegister(cfiTargetRegister);
            // Both branches pop the return address the same way; they differ only in whether the
            // jump through the register is checked.
            masm.pop(cfi);
            ((SoftwareCFIAssembler) masm).returnTo(cfi);
        }
    }
}
