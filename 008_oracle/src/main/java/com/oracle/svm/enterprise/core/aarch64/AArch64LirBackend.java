/*
 * Extends the Substrate AArch64 backend with vector-capable code generation and with optional
 * stack-overflow and safepoint checks in method prologues and epilogues. One hasAsimdFeature test
 * decides between the vector and plain versions of the arithmetic generator, move factory, match
 * rules and LIR generator, so all of them agree for a given target. Frame contexts chosen by the
 * shared FrameCheckPolicy emit conditional branches to slow-path labels while a frame is built and
 * torn down. emitCode then binds those labels after the method body and jumps from them to the
 * overflow or safepoint stubs. resetForEmittingCode clears the labels before a new emission pass.
 */
package com.oracle.svm.enterprise.core.aarch64;

import com.oracle.graal.compiler.enterprise.EnterpriseOptions;
import com.oracle.graal.vector.lir.aarch64.VectorArithmeticGenerator;
import com.oracle.graal.vector.lir.aarch64.VectorKindTool;
import com.oracle.graal.vector.lir.aarch64.VectorMatchRules;
import com.oracle.graal.vector.lir.aarch64.VectorMoveFactory;
import com.oracle.graal.vector.nodes.simd.VectorConstant;
import com.oracle.svm.core.CalleeSavedRegisters;
import com.oracle.svm.core.ReservedRegisters;
import com.oracle.svm.core.SubstrateUtil;
import com.oracle.svm.core.config.ConfigurationValues;
import com.oracle.svm.core.graal.aarch64.AArch64SafepointCheckOp;
import com.oracle.svm.core.graal.aarch64.SubstrateAArch64Backend;
import com.oracle.svm.core.graal.aarch64.SubstrateAArch64RegisterConfig;
import com.oracle.svm.core.graal.snippets.StackOverflowCheckImpl;
import com.oracle.svm.core.meta.SharedMethod;
import com.oracle.svm.core.threadlocal.VMThreadLocalInfos;
import com.oracle.svm.core.util.VMError;
import com.oracle.svm.enterprise.core.FrameCheckPolicy;
import com.oracle.svm.enterprise.core.LirEmitter;

import jdk.vm.ci.aarch64.AArch64;
import jdk.vm.ci.aarch64.AArch64Kind;
import jdk.vm.ci.code.Register;
import jdk.vm.ci.code.RegisterValue;
import jdk.vm.ci.meta.AllocatableValue;
import jdk.vm.ci.meta.Constant;
import jdk.vm.ci.meta.PlatformKind;
import jdk.vm.ci.meta.ResolvedJavaMethod;
import jdk.vm.ci.meta.Value;

import jdk.graal.compiler.asm.aarch64.AArch64Address;
import jdk.graal.compiler.asm.aarch64.AArch64Assembler;
import jdk.graal.compiler.asm.aarch64.AArch64MacroAssembler;
import jdk.graal.compiler.core.aarch64.AArch64ArithmeticLIRGenerator;
import jdk.graal.compiler.core.aarch64.AArch64LIRKindTool;
import jdk.graal.compiler.core.aarch64.AArch64MoveFactory;
import jdk.graal.compiler.core.aarch64.AArch64NodeMatchRules;
import jdk.graal.compiler.core.common.LIRKind;
import jdk.graal.compiler.core.common.calc.Condition;
import jdk.graal.compiler.core.common.spi.LIRKindTool;
import jdk.graal.compiler.core.common.type.CompressibleConstant;
import jdk.graal.compiler.lir.Variable;
import jdk.graal.compiler.lir.aarch64.AArch64LIRInstruction;
import jdk.graal.compiler.lir.asm.CompilationResultBuilder;
import jdk.graal.compiler.lir.asm.EntryPointDecorator;
import jdk.graal.compiler.lir.asm.FrameContext;
import jdk.graal.compiler.lir.gen.LIRGenerationResult;
import jdk.graal.compiler.lir.gen.LIRGeneratorTool;
import jdk.graal.compiler.lir.gen.MoveFactory;
import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.nodes.spi.NodeLIRBuilderTool;
import jdk.graal.compiler.phases.util.Providers;

class AArch64LirBackend extends SubstrateAArch64Backend {
    /**
     * One policy per backend instance, shared by every frame context it creates, and also
     * answering the prologue and epilogue queries below.
     */
    FrameCheckPolicy frameCheckPolicy = new FrameCheckPolicy(true);

    AArch64LirBackend(Providers providers) {
        super(providers);
    }

    /**
     * Reads the CPU features of the configured target on each call, so every factory method below
     * makes the same vector-or-scalar choice for one image.
     */
    private static boolean hasAsimdFeature() {
        return ((AArch64) ConfigurationValues.getTarget().arch).getFeatures().contains(AArch64.CPUFeature.ASIMD);
    }

    @Override
    protected AArch64ArithmeticLIRGenerator createArithmeticLIRGen(AllocatableValue nullRegisterValue) {
        // With ASIMD the vector generator is returned. newLIRGenerator relies on this when it
        // casts the result to VectorArithmeticGenerator under the same test.
        if (hasAsimdFeature()) {
            return new VectorArithmeticGenerator(nullRegisterValue);
        }
        return super.createArithmeticLIRGen(nullRegisterValue);
    }

    /**
     * Both overrides only delegate to the superclass, so this factory behaves like the inherited
     * Substrate move factory.
     */
    protected class SubstrateMoveFactoryImpl extends SubstrateAArch64MoveFactory {
        SubstrateMoveFactoryImpl(SharedMethod method, LIRKindTool lirKindTool) {
            super(method, lirKindTool);
        }

        @Override
        public boolean canInlineConstant(Constant constant) {
            return super.canInlineConstant(constant);
        }

        @Override
        protected AArch64LIRInstruction loadObjectConstant(AllocatableValue dst, CompressibleConstant constant) {
            return super.loadObjectConstant(dst, constant);
        }
    }

    /**
     * Requires the generation result to be a SubstrateLIRGenerationResult, because the cast below
     * takes the compiled method from it.
     */
    protected AArch64MoveFactory createMoveFactory(LIRGenerationResult lirGenerationResult) {
        SharedMethod method = ((SubstrateLIRGenerationResult) lirGenerationResult).getMethod();
        AArch64MoveFactory moveFactory = new SubstrateMoveFactoryImpl(method, createLirKindTool());
        // The base factory is wrapped, not replaced. Moves the vector factory does not handle
        // reach the scalar one, and it can take spill slots from this method's frame map builder.
        if (hasAsimdFeature()) {
            moveFactory = new VectorMoveFactory(moveFactory, new MoveFactory.BackupSlotProvider(lirGenerationResult.getFrameMapBuilder()));
        }
        return moveFactory;
    }

    @Override
    protected AArch64NodeMatchRules createMatchRules(LIRGeneratorTool gen) {
        if (hasAsimdFeature()) {
            return new VectorMatchRules(gen);
        }
        return super.createMatchRules(gen);
    }

    /**
     * Supplies the kind used for narrow object references, and marks itself as a VectorKindTool
     * for the vector code paths.
     */
    protected static final class NarrowOopLirKindTool extends SubstrateAArch64LIRKindTool implements VectorKindTool {
        public LIRKind getNarrowOopKind() {
            // Compressed references use a 32-bit DWORD slot, otherwise a full 64-bit QWORD. For
            // example, with compression on, a narrow oop is a 4-byte compressed reference.
            return LIRKind.compressedReference(com.oracle.svm.enterprise.core.EnterpriseOptions.useCompressedReferences() ? AArch64Kind.DWORD : AArch64Kind.QWORD);
        }
    }

    protected AArch64LIRKindTool createLirKindTool() {
        return new NarrowOopLirKindTool();
    }

    /**
     * The generator used on targets without ASIMD, and the base of the vector generator. It adds
     * the memory-copy emission required by LirEmitter.
     */
    protected class AArch64LirGenerator extends SubstrateAArch64LIRGenerator implements LirEmitter {
        public AArch64LirGenerator(LIRKindTool lirKindTool, AArch64ArithmeticLIRGenerator arithmeticLIRGen, MoveFactory moveFactory, Providers providers, LIRGenerationResult lirGenRes) {
            super(AArch64LirBackend.this, lirKindTool, arithmeticLIRGen, moveFactory, providers, lirGenRes);
        }

        @Override
        public void emitVectorOp(boolean compressed, int vectorLength, Value dst, Value src, Value size, Enum<?> bookkeeping) {
            // The copy is a single LIR instruction built from the element width flag, vector
            // length, destination, source and size values.
            append(AArch64MemoryCopyOp.create(compressed, vectorLength, this, dst, src, size));
        }
    }

    /**
     * Each override first asks the vector arithmetic generator. A null result means it cannot
     * handle the operands, and the scalar implementation is used instead.
     */
    protected final class VectorLirGenerator extends AArch64LirGenerator {
        public VectorLirGenerator(LIRKindTool lirKindTool, VectorArithmeticGenerator arithmeticLIRGen, MoveFactory moveFactory, Providers providers, LIRGenerationResult lirGenRes) {
            super(lirKindTool, arithmeticLIRGen, moveFactory, providers, lirGenRes);
        }

        @Override
        public Variable emitIntegerTestMove(Value a, Value b, Value trueValue, Value falseValue) {
            // The cast holds because this class is only built with a VectorArithmeticGenerator, as
            // its constructor's parameter type requires.
            Variable result = ((VectorArithmeticGenerator) arithmeticLIRGen).tryEmitIntegerTestMove(a, b, trueValue, falseValue);
            if (result != null) {
                return result;
            }
            return super.emitIntegerTestMove(a, b, trueValue, falseValue);
        }

        @Override
        public Variable emitConditionalMove(PlatformKind cmpKind, Value left, Value right, Condition cond, boolean unorderedIsTrue, Value trueValue, Value falseValue) {
            Variable result = ((VectorArithmeticGenerator) arithmeticLIRGen).tryEmitConditionalMove(cmpKind, left, right, cond, unorderedIsTrue, trueValue, falseValue);
            if (result != null) {
                return result;
            }
            return super.emitConditionalMove(cmpKind, left, right, cond, unorderedIsTrue, trueValue, falseValue);
        }

        /**
         * Scalar kinds have vector length 1 and pass through unchanged. Vector kinds always
         * receive a VectorConstant of matching length.
         */
        @Override
        public Value emitConstant(LIRKind kind, Constant constant) {
            int vectorSize = kind.getPlatformKind().getVectorLength();
            if (vectorSize == 1) {
                return super.emitConstant(kind, constant);
            }

            // An existing vector constant must already have the kind's lane count. The assert
            // checks this only when assertions are enabled.
            if (constant instanceof VectorConstant) {
                assert ((VectorConstant) constant).getVectorLength() == vectorSize;
                return super.emitConstant(kind, constant);
            }
            // A scalar constant requested for a vector kind is replicated into every lane. For
            // example, the constant 7 for a four-lane kind becomes a four-lane constant holding 7
            // in each lane.
            return super.emitConstant(kind, VectorConstant.broadcast(constant, vectorSize));
        }

        @Override
        public Variable emitReverseBytes(Value inputVal) {
            Variable result = ((VectorArithmeticGenerator) arithmeticLIRGen).tryEmitReverseBytes(inputVal);
            if (result != null) {
                return result;
            }
            return super.emitReverseBytes(inputVal);
        }
    }

    @Override
    public LIRGeneratorTool newLIRGenerator(LIRGenerationResult lirGenRes) {
        // Under linear pointer compression, the heap base register stands for null in the
        // arithmetic generator. Otherwise no null register is used and null is passed.
        RegisterValue nullRegisterValue = useLinearPointerCompression()
                        ? ReservedRegisters.singleton().getHeapBaseRegister().asValue(LIRKind.unknownReference(AArch64Kind.QWORD))
                        : null;

        AArch64MoveFactory moveFactory = createMoveFactory(lirGenRes);
        if (hasAsimdFeature()) {
            // Both branches build a fresh kind tool. The move factory is shared, and it is already
            // vector-wrapped on ASIMD targets.
            VectorArithmeticGenerator arithmeticLIRGen = (VectorArithmeticGenerator) createArithmeticLIRGen(nullRegisterValue);
            return new VectorLirGenerator(createLirKindTool(), arithmeticLIRGen, moveFactory, getProviders(), lirGenRes);
        } else {
            AArch64ArithmeticLIRGenerator arithmeticLIRGen = createArithmeticLIRGen(nullRegisterValue);
            return new AArch64LirGenerator(createLirKindTool(), arithmeticLIRGen, moveFactory, getProviders(), lirGenRes);
        }
    }

    @Override
    public NodeLIRBuilderTool newNodeLIRBuilder(StructuredGraph graph, LIRGeneratorTool lirGen) {
        // The verification runs only with assertions enabled, and it uses the options attached to
        // the graph.
        assert EnterpriseOptions.verifierFor(graph.getOptions()).verify(graph);
        return super.newNodeLIRBuilder(graph, lirGen);
    }

    /**
     * One stateless op instance, shared by every frame context, emits the safepoint poll in
     * epilogues.
     */
    private static final AArch64SafepointCheckOp safepointCheckOp = new AArch64SafepointCheckOp();

    /**
     * The context used only for methods the policy selects. makeFrame and leave emit branches to
     * labels, and emitSlowPathStubs later binds those labels to the stub calls.
     */
    class StackCheckFrameContext extends SubstrateAArch64FrameContext implements FrameCheckPolicy.FrameContextHooks {
        /**
         * These labels belong to one frame context, so each compiled method has its own stub
         * targets.
         */
        private FrameCheckPolicy.FrameLabels slowPathLabels = new FrameCheckPolicy.FrameLabels();

        StackCheckFrameContext(SharedMethod method) {
            super(method);
        }

        @Override
        protected void makeFrame(CompilationResultBuilder crb, AArch64MacroAssembler asm, int frameSize, int wordsToPush) {
            // Methods that need no stack bang keep the inherited prologue, but they still get this
            // context's epilogue and stub handling.
            if (frameCheckPolicy.needsStackBang(method)) {
                emitStackBanging(crb, asm, frameSize, wordsToPush);
            } else {
                super.makeFrame(crb, asm, frameSize, wordsToPush);
            }
        }

        private void emitStackBanging(CompilationResultBuilder crb, AArch64MacroAssembler asm, int frameSize, int wordsToPush) {
            // Whether a frame pointer is kept is read from the register configuration of the frame
            // map being emitted.
            SubstrateAArch64RegisterConfig regConfig = (SubstrateAArch64RegisterConfig) crb.frameMap.getRegisterConfig();
            boolean preserveFramePointer = regConfig.shouldPreserveFramePointer();

            /*
             * Compare the new stack pointer with the thread's stack boundary and branch to the
             * stack overflow stub before the frame is allocated.
             */
            try (AArch64MacroAssembler.ScratchRegister scratchRegister = asm.getScratchRegister()) {
                Register scratch = scratchRegister.getRegister();

                int frameExtraSize = FrameCheckPolicy.extraFrameSize(crb);
                // scratch holds the stack pointer the new frame will have. For example, with
                // frameSize 64 and no extra space, scratch = sp - 64. sp itself is not moved yet.
                asm.sub(64, scratch, AArch64.sp, frameSize + frameExtraSize);
                try (AArch64MacroAssembler.ScratchRegister scratchRegister2 = asm.getScratchRegister()) {
                    Register overflowCheckScratch = scratchRegister2.getRegister();
                    AArch64Address stackBoundaryAddr = AArch64Address.createImmediateAddress(64, AArch64Address.AddressingMode.IMMEDIATE_UNSIGNED_SCALED,
                                    ReservedRegisters.singleton().getThreadRegister(),
                                    VMThreadLocalInfos.getOffset(StackOverflowCheckImpl.stackBoundaryTL));
                    // The thread's stack boundary is loaded from its thread-local slot, addressed
                    // from the reserved thread register. The scaled unsigned immediate form needs
                    // that offset to be an in-range multiple of 8.
                    asm.ldr(64, overflowCheckScratch, stackBoundaryAddr);
                    asm.cmp(64, scratch, overflowCheckScratch);
                }
                // LS is the unsigned lower-or-same condition. A new stack pointer at or below the
                // boundary goes to the overflow stub, and equality also counts as overflow.
                asm.branchConditionally(AArch64Assembler.ConditionFlag.LS, slowPathLabels.stackOverflowLabel());

                // When extra frame space is needed, the check above still includes it. The frame
                // itself is then built by the inherited code, after both scratch registers are
                // released.
                if (frameExtraSize == 0) {
                    /* Now finish allocating the frame. */
                    int size = frameSize - wordsToPush;
                    // The frame pointer and link register are stored at the bottom of the region
                    // being allocated, size bytes below the current sp, where size excludes the
                    // pushed words. For example, frameSize 48 with 16 words pushed gives size 32.
                    // The store is addressed from the new sp in scratch, at frameSize - size, so
                    // its offset stays within the pair store's range for a large frame.
                    asm.stp(64, SubstrateAArch64RegisterConfig.fp, AArch64.lr,
                                    AArch64Address.createImmediateAddress(64, AArch64Address.AddressingMode.IMMEDIATE_PAIR_SIGNED_SCALED, scratch, frameSize - size));
                    // The pair was stored at scratch + (frameSize - size) = sp - size. Computing
                    // fp from the old sp therefore points it at the saved fp/lr pair.
                    if (preserveFramePointer) {
                        asm.sub(64, SubstrateAArch64RegisterConfig.fp, AArch64.sp, size);
                    }
                    // sp is set last, from the value checked above, so the frame is allocated only
                    // once the overflow test has passed.
                    asm.mov(64, AArch64.sp, scratch);
                    return;
                }
            }
            /* With extra frame space, the default frame setup is used. */
            super.makeFrame(crb, asm, frameSize, wordsToPush);
        }

        @Override
        public void leave(CompilationResultBuilder crb) {
            // The safepoint poll is emitted after the inherited epilogue, so the slow path is
            // reached with the frame already torn down.
            super.leave(crb);
            // Reaching this branch requires platform support for callee-saved registers.
            // VMError.guarantee stops the build when that support is missing.
            if (frameCheckPolicy.needsSafepointCheck(method)) {
                VMError.guarantee(CalleeSavedRegisters.supportedByPlatform(), "Non-object return value is preserved via callee saved registers");

                AArch64MacroAssembler asm = (AArch64MacroAssembler) crb.asm;
                safepointCheckOp.emitCode(crb, asm);
                asm.branchConditionally(safepointCheckOp.getConditionFlag(), slowPathLabels.safepointLabel());
            }
        }

        @Override
        public void emitSlowPathStubs(CompilationResultBuilder crb) {
            AArch64MacroAssembler asm = (AArch64MacroAssembler) crb.asm;
            // Only labels that makeFrame or leave actually used get a stub. A method with just one
            // kind of check emits just that one stub.
            if (slowPathLabels.hasStackOverflowStub()) {
                asm.bind(slowPathLabels.stackOverflowLabel());
                emitCallToStub(crb, asm, FrameCheckPolicy.stackOverflowStub(crb, method));
            }
            if (slowPathLabels.hasSafepointStub()) {
                asm.bind(slowPathLabels.safepointLabel());
                emitCallToStub(crb, asm, FrameCheckPolicy.safepointStub(crb, method));
            }
        }

        /**
         * Transfers control to the stub with a jump and records the span of the jump as a call to
         * the stub, so the call site is tracked.
         */
        private void emitCallToStub(CompilationResultBuilder crb, AArch64MacroAssembler asm, ResolvedJavaMethod stub) {
            int startPos = asm.position();
            // At image build time, a direct jump is emitted and recorded as a direct call to the
            // stub.
            if (SubstrateUtil.HOSTED) {
                asm.jmp();
                crb.recordDirectCall(startPos, asm.position(), stub, null);
            } else {
                // At run time, the stub's entry address is loaded into a scratch register and
                // jumped to, and the call is recorded as indirect.
                try (AArch64MacroAssembler.ScratchRegister scratchRegister = asm.getScratchRegister()) {
                    Register scratch = scratchRegister.getRegister();
                    asm.mov(scratch, FrameCheckPolicy.stubEntry(stub));
                    asm.jmp(scratch);
                    crb.recordIndirectCall(startPos, asm.position(), stub, null);
                }
            }
        }
    }

    @Override
    protected FrameContext createFrameContext(SharedMethod method) {
        // Methods the policy does not select get the inherited frame context, and they emit no
        // slow-path stubs.
        if (frameCheckPolicy.needsFrameContext(method)) {
            return new StackCheckFrameContext(method);
        }
        return super.createFrameContext(method);
    }

    public boolean stackOverflowCheckedInPrologue(SharedMethod method) {
        return frameCheckPolicy.stackOverflowCheckedInPrologue(method);
    }

    public boolean safepointCheckedInEpilogue(SharedMethod method) {
        return frameCheckPolicy.safepointCheckedInEpilogue(method);
    }

    /** Emits the frame context's slow-path stubs after the method code. */
    @Override
    public void emitCode(CompilationResultBuilder crb, ResolvedJavaMethod installedCodeOwner, EntryPointDecorator entryPointDecorator) {
        super.emitCode(crb, installedCodeOwner, entryPointDecorator);
        // Stubs go after the whole method body, so the branches from the prologue and epilogue are
        // forward branches to these labels.
        if (crb.frameContext instanceof FrameCheckPolicy.FrameContextHooks) {
            ((FrameCheckPolicy.FrameContextHooks) crb.frameContext).emitSlowPathStubs(crb);
        }
    }

    /**
     * Clears the slow-path labels so a new emission pass starts with no stubs recorded. Other
     * frame contexts have no such labels and are left alone.
     */
    protected void resetForEmittingCode(CompilationResultBuilder crb) {
        if (crb.frameContext instanceof StackCheckFrameContext) {
            StackCheckFrameContext frameContext = (StackCheckFrameContext) crb.frameContext;
            frameContext.slowPathLabels.reset();
        }
    }
}
