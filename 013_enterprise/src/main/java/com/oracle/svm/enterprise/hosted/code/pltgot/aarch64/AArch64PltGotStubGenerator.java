/*
 * Generates the AArch64 code block that holds one shared resolver sequence at offset 0, followed
 * by a short stub for each method. Each stub loads that method's GOT slot relative to the heap
 * base register and jumps through it. Each stub is followed by a trailer that puts the method
 * index in a scratch register and branches back to the resolver sequence. generate reports every
 * stub's offset and size to the recorder. While emitting the resolver call it also captures the
 * position of the adrp/add pair, which markRelocationSites needs, so generate must run first.
 */
package com.oracle.svm.enterprise.hosted.code.pltgot.aarch64;

import com.oracle.objectfile.ObjectFile;
import com.oracle.svm.core.ReservedRegisters;
import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.core.config.ConfigurationValues;
import com.oracle.svm.core.graal.aarch64.SubstrateAArch64RegisterConfig;
import com.oracle.svm.core.graal.meta.SubstrateRegisterConfig;
import com.oracle.svm.core.meta.SharedMethod;
import com.oracle.svm.enterprise.core.pltgot.PltGotLayout;
import com.oracle.svm.enterprise.hosted.code.pltgot.PltGotEmitter;
import com.oracle.svm.enterprise.hosted.code.pltgot.PltGotRecorder;
import com.oracle.svm.hosted.image.NativeImage;
import com.oracle.svm.hosted.meta.HostedMethod;

import jdk.vm.ci.aarch64.AArch64;
import jdk.vm.ci.code.Register;
import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.ResolvedJavaMethod;

import jdk.graal.compiler.asm.Assembler;
import jdk.graal.compiler.asm.Label;
import jdk.graal.compiler.asm.aarch64.AArch64Address;
import jdk.graal.compiler.asm.aarch64.AArch64MacroAssembler;
import jdk.graal.compiler.core.common.NumUtil;

public class AArch64PltGotStubGenerator implements PltGotEmitter {

    private final PltGotRecorder recorder;

    /**
     * Stays -1 until recordAdrpSite sees the adrp/add annotation, and from then on keeps the
     * position of the first one.
     */
    private int adrpPosition = -1;

    public AArch64PltGotStubGenerator(PltGotRecorder recorder) {
        this.recorder = recorder;
    }

    @Override
    public byte[] generate(SharedMethod[] methods) {
        SubstrateAArch64RegisterConfig registerConfig = createRegisterConfig();
        AArch64MacroAssembler masm = new AArch64MacroAssembler(ConfigurationValues.getTarget());
        try (AArch64MacroAssembler.ScratchRegister sc = masm.getScratchRegister()) {
            Register entry = sc.getRegister();
            // entry carries the method index into the resolver and the loaded target out of the
            // stub, so it must not be a Java parameter register, or the arguments forwarded to the
            // target would be overwritten.
            assert !registerConfig.getJavaGeneralParameterRegs().asList().contains(entry);

            Label start = new Label();
            // start is bound at the very beginning of the buffer, so every trailer's backward jump
            // lands on the shared resolver sequence.
            masm.bind(start);

            /* Emit the resolver call into assembly */
            emitResolverCall(masm, entry);

            for (int i = 0; i < methods.length; ++i) {
                HostedMethod method = (HostedMethod) methods[i];

                /* Emit stub for method entry */
                int stubStart = masm.position();
                // Offsets are positions in this code buffer, which begins with the resolver
                // sequence, so the first stub's offset is that sequence's length.
                recorder.recordStubOffset(method, stubStart);

                int slotOffset = PltGotLayout.gotEntryOffset(i);
                // The slot address is the heap base register plus the layout's offset for index i;
                // entry may also serve as the temporary for building the address when the offset
                // does not fit an immediate.
                masm.ldr(64, entry, masm.makeAddress(64, ReservedRegisters.singleton().getHeapBaseRegister(), slotOffset, entry));
                masm.jmp(entry);

                // The recorded size covers only the load and the indirect jump; the trailer
                // emitted next is not included.
                int stubSize = masm.position() - stubStart;
                recorder.recordStubSize(method, stubSize);

                /* Emit call to the resolver */
                masm.mov(entry, i);
                masm.jmp(start);
            }
        }
        return masm.close(true);
    }

    @Override
    public void markRelocationSites(ObjectFile.ProgbitsSectionImpl codeSectionImpl, ResolvedJavaMethod method) {
        // The adrp at adrpPosition gets the page-relative high 21 bits, and the add 4 bytes later,
        // the next AArch64 instruction, gets the low 12 bits. Both point at the local symbol of
        // the given method.
        codeSectionImpl.markRelocationSite(adrpPosition, ObjectFile.RelocationKind.AARCH64_R_AARCH64_ADR_PREL_PG_HI21, NativeImage.localSymbolNameForMethod(method), 0L);
        codeSectionImpl.markRelocationSite(adrpPosition + 4, ObjectFile.RelocationKind.AARCH64_R_AARCH64_ADD_ABS_LO12_NC, NativeImage.localSymbolNameForMethod(method), 0L);
    }

    /**
     * Builds a 4-word frame, 32 bytes with 8-byte words: the first parameter register at sp+0 and
     * fp/lr at sp+16, with sp+8 unused. It calls the resolver with the index from scratch,
     * restores the frame and jumps to the entry the resolver returned.
     */
    public void emitResolverCall(AArch64MacroAssembler masm, Register scratch) {
        SubstrateAArch64RegisterConfig registerConfig = createRegisterConfig();
        Register paramRegister0 = registerConfig.getJavaGeneralParameterRegs().get(0);
        int wordSize = ConfigurationValues.getTarget().wordSize;
        int frameSize = wordSize * 4;
        // With 8-byte words and 16-byte stack alignment, 32 rounds up to itself, so the assert
        // holds.
        assert frameSize == NumUtil.roundUp(frameSize, ConfigurationValues.getTarget().stackAlignment);
        boolean preserveFramePointer = registerConfig.shouldPreserveFramePointer();

        /* (+) Emit function prologue */
        masm.sub(64, AArch64.sp, AArch64.sp, frameSize);
        // The caller's first argument is saved because the index is about to be moved into that
        // register.
        masm.str(64, paramRegister0, AArch64Address.createBaseRegisterOnlyAddress(64, AArch64.sp));
        masm.stp(64, SubstrateAArch64RegisterConfig.fp, AArch64.lr, AArch64Address.createImmediateAddress(64, AArch64Address.AddressingMode.IMMEDIATE_PAIR_SIGNED_SCALED, AArch64.sp, 2 * wordSize));
        if (preserveFramePointer) {
            // With frame pointers preserved, fp points at the saved fp/lr pair, as a normal
            // prologue would leave it.
            masm.add(64, SubstrateAArch64RegisterConfig.fp, AArch64.sp, 2 * wordSize);
        }

        /* (+) Call resolver */
        masm.mov(64, paramRegister0, scratch);
        try (AArch64MacroAssembler.ScratchRegister sc = masm.getScratchRegister()) {
            Register scratch0 = sc.getRegister();

            // The adrp/add target address is not yet known, so the consumer records where the pair
            // was emitted for the later relocations.
            masm.setCodePatchingAnnotationConsumer(this::recordAdrpSite);
            masm.adrpAdd(scratch0);
            // blr overwrites lr, which is why lr was saved in the prologue.
            masm.blr(scratch0);
        }

        /* (+) Extract the method entry */
        masm.mov(64, scratch, registerConfig.getReturnRegister(JavaKind.Long));

        /* (+) Emit function epilogue */
        masm.ldr(64, paramRegister0, AArch64Address.createBaseRegisterOnlyAddress(64, AArch64.sp));
        masm.ldp(64, SubstrateAArch64RegisterConfig.fp, AArch64.lr, AArch64Address.createImmediateAddress(64, AArch64Address.AddressingMode.IMMEDIATE_PAIR_SIGNED_SCALED, AArch64.sp, 2 * wordSize));
        masm.add(64, AArch64.sp, AArch64.sp, frameSize);
        // All registers and sp are back to the caller's values, so the target runs with the
        // original arguments and returns directly to the stub's caller.
        masm.jmp(scratch);
    }

    private void recordAdrpSite(Assembler.CodeAnnotation annotation) {
        if (adrpPosition != -1) {
            return;
        }
        assert annotation instanceof AArch64MacroAssembler.AdrpAddMacroInstruction;
        AArch64MacroAssembler.AdrpAddMacroInstruction instruction = (AArch64MacroAssembler.AdrpAddMacroInstruction) annotation;
        adrpPosition = instruction.instructionPosition;
    }

    /**
     * A fresh NORMAL config honours the PreserveFramePointer option, which decides whether the
     * prologue sets up fp.
     */
    private static SubstrateAArch64RegisterConfig createRegisterConfig() {
        return new SubstrateAArch64RegisterConfig(SubstrateRegisterConfig.ConfigKind.NORMAL, null, ConfigurationValues.getTarget(), SubstrateOptions.PreserveFramePointer.getValue());
    }
}
