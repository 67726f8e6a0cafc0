/*
 * Generates the AMD64 code block of PLT stubs. One shared resolver sequence comes first, then one
 * stub per method that loads the method's GOT slot relative to the heap base register and jumps to
 * it, and a trailer that pushes the method index and jumps back to the resolver. When software CFI
 * is in use, the CFI-aware assembler emits the code. The resolver call is left with an unresolved
 * target, and recordRelocation captures its operand position, size and relocation kind.
 * markRelocationSites uses those values later, so it must run after generate.
 */
package com.oracle.svm.enterprise.hosted.code.pltgot.amd64;

import com.oracle.objectfile.ObjectFile;
import com.oracle.svm.core.ReservedRegisters;
import com.oracle.svm.core.SubstrateControlFlowIntegrity;
import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.core.config.ConfigurationValues;
import com.oracle.svm.core.graal.amd64.SubstrateAMD64RegisterConfig;
import com.oracle.svm.core.graal.meta.SubstrateRegisterConfig;
import com.oracle.svm.core.meta.SharedMethod;
import com.oracle.svm.enterprise.core.amd64.CfiMacroAssembler;
import com.oracle.svm.enterprise.core.pltgot.PltGotLayout;
import com.oracle.svm.enterprise.hosted.code.pltgot.PltGotEmitter;
import com.oracle.svm.enterprise.hosted.code.pltgot.PltGotRecorder;
import com.oracle.svm.hosted.image.NativeImage;
import com.oracle.svm.hosted.meta.HostedMethod;

import jdk.vm.ci.amd64.AMD64;
import jdk.vm.ci.code.Register;
import jdk.vm.ci.meta.ResolvedJavaMethod;

import jdk.graal.compiler.asm.Assembler;
import jdk.graal.compiler.asm.Label;
import jdk.graal.compiler.asm.amd64.AMD64Address;
import jdk.graal.compiler.asm.amd64.AMD64BaseAssembler;
import jdk.graal.compiler.asm.amd64.AMD64MacroAssembler;

public class AMD64PltGotStubGenerator implements PltGotEmitter {

    /**
     * A stack slot is 8 bytes, the size of one saved 64-bit register or one pushed index.
     */
    private static final int SLOT_SIZE = 8;
    private final PltGotRecorder recorder;

    private int relocationPosition;
    private int relocationAddend;
    /**
     * null means no call operand has been recorded yet; the first annotation fixes all three
     * fields.
     */
    private ObjectFile.RelocationKind relocationKind = null;

    public AMD64PltGotStubGenerator(PltGotRecorder recorder) {
        this.recorder = recorder;
    }

    @Override
    public byte[] generate(SharedMethod[] methods) {
        SubstrateAMD64RegisterConfig registerConfig = createRegisterConfig();
        Register entry = AMD64.rax;
        // rax holds the target loaded from the GOT and also carries the resolver's result, so it
        // must not be a Java parameter register.
        assert !registerConfig.getJavaGeneralParameterRegs().asList().contains(entry);

        AMD64MacroAssembler masm;
        if (SubstrateControlFlowIntegrity.useSoftwareCFI()) {
            masm = new CfiMacroAssembler(ConfigurationValues.getTarget());
        } else {
            masm = new AMD64MacroAssembler(ConfigurationValues.getTarget());
        }

        Label start = new Label();
        masm.bind(start);
        /* Emit the resolver call into assembly */
        emitResolverCall(masm);

        for (int i = 0; i < methods.length; ++i) {
            HostedMethod method = (HostedMethod) methods[i];

            /* Emit stub for method entry */
            int stubStart = masm.position();
            recorder.recordStubOffset(method, stubStart);

            int slotOffset = PltGotLayout.gotEntryOffset(i);
            // The GOT slot for index i is addressed at the heap base register plus PltGotLayout's
            // offset for i.
            masm.movq(entry, new AMD64Address(ReservedRegisters.singleton().getHeapBaseRegister(), slotOffset));
            masm.jmp(entry);

            int stubSize = masm.position() - stubStart;
            // Only the load and the indirect jump count toward the recorded size; the push and
            // jump after them lie outside it.
            recorder.recordStubSize(method, stubSize);

            /* Emit call to the resolver */
            masm.push(i);
            masm.jmp(start);
        }
        return masm.close(true);
    }

    @Override
    public void markRelocationSites(ObjectFile.ProgbitsSectionImpl codeSectionImpl, ResolvedJavaMethod method) {
        // A single PC-relative relocation on the call's displacement, aimed at the given method's
        // local symbol.
        codeSectionImpl.markRelocationSite(relocationPosition, relocationKind, NativeImage.localSymbolNameForMethod(method), relocationAddend);
    }

    public void emitResolverCall(AMD64MacroAssembler masm) {
        /* (+) Save a register on the stack so that it can be used */
        final int size = SLOT_SIZE;
        // After the trailer's push and this subtraction, rsp+0 is free for the saved register and
        // rsp+8 holds the method index.
        masm.subq(AMD64.rsp, size);

        SubstrateAMD64RegisterConfig registerConfig = createRegisterConfig();
        Register paramRegister0 = registerConfig.getJavaGeneralParameterRegs().get(0);

        /* (+) Push the first parameter register to the stack */
        masm.movq(new AMD64Address(AMD64.rsp, 0), paramRegister0);

        /* (+) Move method index into the parameter register */
        masm.movq(paramRegister0, new AMD64Address(AMD64.rsp, size));

        /* (+) Emit call to the resolver */
        masm.setCodePatchingAnnotationConsumer(this::recordRelocation);
        // No target is given; the displacement is filled in by the relocation recorded through the
        // annotation consumer.
        masm.call(AMD64MacroAssembler.PostCallAction.NONE, null);

        /* (+) Load back param register */
        masm.movq(paramRegister0, new AMD64Address(AMD64.rsp, 0));
        // Frees 16 bytes, the saved slot plus the pushed index, so rsp is as the stub's caller
        // left it.
        masm.addq(AMD64.rsp, size * 2);

        // The resolver's return value in rax is used as the method entry, reached by a tail jump.
        masm.jmp(AMD64.rax);
    }

    private void recordRelocation(Assembler.CodeAnnotation annotation) {
        if (relocationKind != null) {
            return;
        }
        assert annotation instanceof AMD64BaseAssembler.OperandDataAnnotation;
        AMD64BaseAssembler.OperandDataAnnotation operandAnnotation = (AMD64BaseAssembler.OperandDataAnnotation) annotation;

        // The expression reduces to operandPosition. The addend is minus the operand size because
        // the displacement is measured from the end of the operand; for a 4-byte displacement the
        // addend is -4.
        relocationPosition = operandAnnotation.instructionPosition + operandAnnotation.operandPosition - operandAnnotation.instructionPosition;
        relocationAddend = -operandAnnotation.operandSize;
        relocationKind = ObjectFile.RelocationKind.getPCRelative(operandAnnotation.operandSize);
    }

    private static SubstrateAMD64RegisterConfig createRegisterConfig() {
        return new SubstrateAMD64RegisterConfig(SubstrateRegisterConfig.ConfigKind.NORMAL, null, ConfigurationValues.getTarget(), SubstrateOptions.PreserveFramePointer.getValue());
    }
}
