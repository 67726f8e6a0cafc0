/*
 * Extends the Substrate AArch64 backend so methods can place their stack overflow check in the
 * prologue and their safepoint check in the epilogue, each ending in a conditional tail call to an
 * out-of-line slow path. createFrameContext chooses the enterprise frame context when tail calls
 * or code-offset randomization apply, or when control-flow integrity is on. makeFrame and leave
 * emit the checks and branch to labels; finalizeCode later asks the frame context to bind those
 * labels after the method body and emit the jump to the slow-path method. Hosted builds may
 * instead jump through a GOT entry addressed from the heap base register. The trampoline labels
 * live in the frame context, so resetForEmittingCode clears them before that context emits code
 * again.
 */
package com.oracle.svm.enterprise.core.aarch64;

import com.oracle.svm.core.CalleeSavedRegisters;
import com.oracle.svm.core.ReservedRegisters;
import com.oracle.svm.core.SubstrateControlFlowIntegrity;
import com.oracle.svm.core.deopt.Deoptimizer;
import com.oracle.svm.core.graal.aarch64.AArch64SafepointCheckOp;
import com.oracle.svm.core.graal.aarch64.SubstrateAArch64Backend;
import com.oracle.svm.core.graal.aarch64.SubstrateAArch64RegisterConfig;
import com.oracle.svm.core.graal.code.SubstrateBackend;
import com.oracle.svm.core.graal.snippets.StackOverflowCheckImpl;
import com.oracle.svm.core.meta.SharedMethod;
import com.oracle.svm.core.pltgot.GOTAccess;
import com.oracle.svm.core.pltgot.PLTGOTConfiguration;
import com.oracle.svm.core.threadlocal.VMThreadLocalOffsetProvider;
import com.oracle.svm.enterprise.core.EnterpriseSubstrateFrameContextSupport;
import com.oracle.svm.enterprise.core.EnterpriseSubstrateLIRGeneratorTool;
import com.oracle.svm.enterprise.core.SubstrateEnterpriseOptions;
import com.oracle.svm.enterprise.core.codecompression.CodeCompressionSupport;
import com.oracle.svm.graal.pltgot.GOTCall;
import com.oracle.svm.graal.pltgot.SubstrateGOTCallTargetNode;
import com.oracle.svm.shared.util.SubstrateUtil;
import com.oracle.svm.shared.util.VMError;

import java.util.function.BiConsumer;

import jdk.graal.compiler.asm.Label;
import jdk.graal.compiler.asm.aarch64.AArch64Address;
import jdk.graal.compiler.asm.aarch64.AArch64Assembler;
import jdk.graal.compiler.asm.aarch64.AArch64MacroAssembler;
import jdk.graal.compiler.core.aarch64.AArch64ArithmeticLIRGenerator;
import jdk.graal.compiler.core.aarch64.AArch64LIRKindTool;
import jdk.graal.compiler.core.aarch64.AArch64MoveFactory;
import jdk.graal.compiler.core.aarch64.AArch64NodeMatchRules;
import jdk.graal.compiler.core.common.LIRKind;
import jdk.graal.compiler.core.common.NumUtil;
import jdk.graal.compiler.core.common.spi.LIRKindTool;
import jdk.graal.compiler.core.common.type.CompressibleConstant;
import jdk.graal.compiler.lir.aarch64.AArch64LIRInstruction;
import jdk.graal.compiler.lir.asm.CompilationResultBuilder;
import jdk.graal.compiler.lir.asm.FrameContext;
import jdk.graal.compiler.lir.gen.LIRGenerationResult;
import jdk.graal.compiler.lir.gen.LIRGeneratorTool;
import jdk.graal.compiler.lir.gen.MoveFactory;
import jdk.graal.compiler.nodes.IndirectCallTargetNode;
import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.nodes.spi.NodeLIRBuilderTool;
import jdk.graal.compiler.phases.PreLIRGraphVerifier;
import jdk.graal.compiler.phases.util.Providers;
import jdk.graal.compiler.vector.lir.aarch64.AArch64SimdLIRKindTool;
import jdk.graal.compiler.vector.lir.aarch64.AArch64VectorArithmeticLIRGenerator;
import jdk.graal.compiler.vector.lir.aarch64.AArch64VectorMoveFactory;
import jdk.vm.ci.aarch64.AArch64;
import jdk.vm.ci.aarch64.AArch64Kind;
import jdk.vm.ci.code.CallingConvention;
import jdk.vm.ci.code.Register;
import jdk.vm.ci.code.RegisterValue;
import jdk.vm.ci.code.site.InfopointReason;
import jdk.vm.ci.meta.AllocatableValue;
import jdk.vm.ci.meta.Constant;
import jdk.vm.ci.meta.PlatformKind;
import jdk.vm.ci.meta.ResolvedJavaMethod;
import jdk.vm.ci.meta.Value;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

class EnterpriseSubstrateAArch64Backend extends SubstrateAArch64Backend {

    /**
     * One instance answers every per-method policy question here: createFrameContext, the frame
     * context, and both checked-in queries. This keeps their answers consistent for a given
     * method.
     */
    EnterpriseSubstrateFrameContextSupport frameContextSupport = new EnterpriseSubstrateFrameContextSupport(true);

    EnterpriseSubstrateAArch64Backend(Providers providers) {
        super(providers);
    }

    /**
     * Both overrides defer to the superclass unchanged, so constant handling matches the parent
     * move factory.
     */
    protected class EnterpriseSubstrateAArch64MoveFactory extends SubstrateAArch64MoveFactory {
        EnterpriseSubstrateAArch64MoveFactory(SharedMethod method, LIRKindTool lirKindTool) {
            super(method, lirKindTool);
        }

        @Override
        public boolean canInlineConstant(Constant c) {
            return super.canInlineConstant(c);
        }

        @Override
        protected AArch64LIRInstruction loadObjectConstant(AllocatableValue dst, CompressibleConstant constant) {
            return super.loadObjectConstant(dst, constant);
        }
    }

    @Override
    protected AArch64MoveFactory createMoveFactory(LIRGenerationResult lirGenRes) {
        // The cast requires a SubstrateLIRGenerationResult; any other result type throws
        // ClassCastException.
        SharedMethod method = ((SubstrateAArch64Backend.SubstrateLIRGenerationResult) lirGenRes).getMethod();
        AArch64LIRKindTool lirKindTool = createLirKindTool();
        AArch64MoveFactory move = new EnterpriseSubstrateAArch64MoveFactory(method, lirKindTool);
        // For vectorization targets the scalar factory is wrapped, and the spill backup slots come
        // from this compilation's frame map builder.
        if (isVectorizationTarget()) {
            MoveFactory.BackupSlotProvider backupSlotProvider = new MoveFactory.BackupSlotProvider(lirGenRes.getFrameMapBuilder());
            move = new AArch64VectorMoveFactory(move, backupSlotProvider);
        }
        return move;
    }

    protected static final class EnterpriseSubstrateAArch64LIRKindTool extends SubstrateAArch64LIRKindTool implements AArch64SimdLIRKindTool {
        @Override
        public LIRKind getNarrowOopKind() {
            // With compressed references a narrow oop is 32 bits (DWORD); otherwise the
            // compressed-reference kind keeps the full 64-bit width.
            PlatformKind base = SubstrateEnterpriseOptions.useCompressedReferences() ? AArch64Kind.DWORD : AArch64Kind.QWORD;
            return LIRKind.compressedReference(base);
        }
    }

    @Override
    protected AArch64LIRKindTool createLirKindTool() {
        return new EnterpriseSubstrateAArch64LIRKindTool();
    }

    protected class EnterpriseSubstrateAArch64LIRGenerator extends SubstrateAArch64VectorLIRGenerator implements EnterpriseSubstrateLIRGeneratorTool {
        public EnterpriseSubstrateAArch64LIRGenerator(LIRKindTool lirKindTool, AArch64ArithmeticLIRGenerator arithmeticLIRGen, MoveFactory moveFactory, Providers providers,
                        LIRGenerationResult lirGenRes) {
            super(EnterpriseSubstrateAArch64Backend.this, lirKindTool, arithmeticLIRGen, moveFactory, providers, lirGenRes);
        }

        @Override
        public void emitRawCopy(boolean disjoint, int elementByteSize, Value source, Value target, Value length, Enum<?> runtimeCheckedCPUFeature) {
            // Only disjointness, element size and the three operands reach the copy op;
            // runtimeCheckedCPUFeature is not passed on.
            append(AArch64RawMemCopyOp.create(disjoint, elementByteSize, this, source, target, length));
        }
    }

    @Override
    public LIRGeneratorTool newLIRGenerator(LIRGenerationResult lirGenRes) {
        Register heapBaseReg = null;
        // The heap base register is reserved only under linear pointer compression; otherwise
        // heapBaseValue stays null and the arithmetic generator receives null.
        if (useLinearPointerCompression()) {
            heapBaseReg = ReservedRegisters.singleton().getHeapBaseRegister();
        }
        RegisterValue heapBaseValue = heapBaseReg == null ? null : heapBaseReg.asValue(LIRKind.unknownReference(AArch64Kind.QWORD));
        AArch64MoveFactory moveFactory = createMoveFactory(lirGenRes);
        // Both branches build the same generator type. The vector branch only narrows the
        // arithmetic generator by a cast, which throws if createArithmeticLIRGen returns a
        // non-vector generator.
        if (isVectorizationTarget()) {
            AArch64VectorArithmeticLIRGenerator arithmeticLIRGen = (AArch64VectorArithmeticLIRGenerator) createArithmeticLIRGen(heapBaseValue);
            return new EnterpriseSubstrateAArch64LIRGenerator(createLirKindTool(), arithmeticLIRGen, moveFactory, getProviders(), lirGenRes);
        } else {
            AArch64ArithmeticLIRGenerator arithmeticLIRGen = createArithmeticLIRGen(heapBaseValue);
            return new EnterpriseSubstrateAArch64LIRGenerator(createLirKindTool(), arithmeticLIRGen, moveFactory, getProviders(), lirGenRes);
        }
    }

    class EnterpriseSubstrateAArch64NodeLIRBuilder extends SubstrateAArch64NodeLIRBuilder {
        EnterpriseSubstrateAArch64NodeLIRBuilder(StructuredGraph graph, LIRGeneratorTool gen, AArch64NodeMatchRules nodeMatchRules) {
            super(EnterpriseSubstrateAArch64Backend.this, graph, gen, nodeMatchRules);
        }

        @Override
        public BiConsumer<CompilationResultBuilder, Integer> getOffsetRecorder(IndirectCallTargetNode callTarget) {
            // For GOT call targets, the recorder adds a GOTCall infopoint at the call's code
            // offset, naming the target method; every other indirect call gets null.
            if (callTarget instanceof SubstrateGOTCallTargetNode) {
                return (crb, offset) -> crb.compilationResult.addInfopoint(new GOTCall(offset, null, InfopointReason.BYTECODE_POSITION, ((SubstrateGOTCallTargetNode) callTarget).targetMethod()));
            }
            return null;
        }
    }

    @Override
    public NodeLIRBuilderTool newNodeLIRBuilder(StructuredGraph graph, LIRGeneratorTool lirGen) {
        // Graph verification runs only when Java assertions are enabled.
        assert PreLIRGraphVerifier.createInstance(graph.getOptions()).verify(graph);
        AArch64NodeMatchRules nodeMatchRules = createMatchRules(lirGen);
        return new EnterpriseSubstrateAArch64NodeLIRBuilder(graph, lirGen, nodeMatchRules);
    }

    /**
     * One instance is shared by every frame context; leave emits its check and then reads its
     * condition flag to pick the slow-path branch.
     */
    private static final AArch64SafepointCheckOp SAFEPOINT_CHECK_OP = new AArch64SafepointCheckOp();

    class EnterpriseSubstrateAArch64FrameContext extends SubstrateAArch64Backend.SubstrateAArch64FrameContext implements EnterpriseSubstrateFrameContextSupport.FrameContextWithTailCallTrampolines {

        /**
         * Labels for the stack overflow and slow-path safepoint jumps. Each is created on the
         * first branch that needs it and bound later by emitTailCallTrampolines, so all branches
         * of one kind in this method share one label.
         */
        private EnterpriseSubstrateFrameContextSupport.TailCallTrampolines trampolines = new EnterpriseSubstrateFrameContextSupport.TailCallTrampolines();

        EnterpriseSubstrateAArch64FrameContext(SharedMethod method) {
            super(method);
        }

        @Override
        protected void makeFrame(CompilationResultBuilder crb, AArch64MacroAssembler masm, int totalFrameSize, int frameSize) {
            // perform randomization of the runtime code offset as the very first action we take in
            // the function prologue
            if (SubstrateBackend.shouldRandomizeRuntimeCodeOffset(method)) {
                // Pads with brk(0) instructions, 4 bytes each: an offset of 6 rounds up to 8 and
                // emits two of them, keeping the prologue on an instruction boundary.
                SubstrateBackend.randomizeRuntimeCodeOffset(crb, offset -> {
                    int instructionSize = 4;
                    int alignedOffset = NumUtil.roundUp(offset, instructionSize);
                    assert (alignedOffset % instructionSize) == 0;
                    for (int i = 0; i < alignedOffset / instructionSize; i++) {
                        masm.brk(0);
                    }
                });
            }

            // Signing happens while sp still holds the caller's value. autiasp in leave, which
            // runs after the frame is torn down, then sees the same sp as its context.
            if (SubstrateControlFlowIntegrity.enabled()) {
                masm.paciasp(); // sign lr using sp as context
            }

            if (frameContextSupport.emitStackOverflowCheckInPrologue(method)) {
                makeFrameWithStackOverflowCheck(crb, masm, totalFrameSize, frameSize);
            } else {
                super.makeFrameWithoutRuntimeCodeOffset(crb, masm, totalFrameSize, frameSize);
            }
        }

        private void makeFrameWithStackOverflowCheck(CompilationResultBuilder crb, AArch64MacroAssembler masm, int totalFrameSize, int frameSize) {
            // Read once up front, because it decides below whether FP is set up in the combined
            // prologue.
            boolean preserveFramePointer = ((SubstrateAArch64RegisterConfig) crb.frameMap.getRegisterConfig()).shouldPreserveFramePointer();
            try (AArch64MacroAssembler.ScratchRegister sc1 = masm.getScratchRegister()) {
                final Register tempReg = sc1.getRegister();

                // tempReg becomes sp minus the frame and any deoptimization frame. For example,
                // totalFrameSize 96 and deoptFrameSize 0 give sp-96, which is compared with the
                // boundary and later becomes the new sp.
                int deoptFrameSize = EnterpriseSubstrateFrameContextSupport.getDeoptFrameSize(crb);

                // Check overflow using a temporary register
                masm.sub(64, tempReg, AArch64.sp, totalFrameSize + deoptFrameSize);

                try (AArch64MacroAssembler.ScratchRegister sc2 = masm.getScratchRegister()) {
                    final Register stackBoundaryReg = sc2.getRegister();

                    // The thread-local stack boundary is read through the thread register. The
                    // scaled unsigned immediate form needs that offset to be 8-byte aligned and in
                    // range for a 64-bit load.
                    AArch64Address stackBoundaryAddr = AArch64Address.createImmediateAddress(64, AArch64Address.AddressingMode.IMMEDIATE_UNSIGNED_SCALED,
                                    ReservedRegisters.singleton().getThreadRegister(), VMThreadLocalOffsetProvider.getOffset(StackOverflowCheckImpl.stackBoundaryTL));

                    masm.ldr(64, stackBoundaryReg, stackBoundaryAddr);
                    masm.cmp(64, tempReg, stackBoundaryReg);
                }

                // LS takes the slow path when the prospective sp is unsigned lower than or equal
                // to the boundary, that is, when the new frame would reach the protected area.
                AArch64Assembler.ConditionFlag cc = AArch64Assembler.ConditionFlag.LS;
                // Only hosted compilations may use the GOT; runtime compilations always branch to
                // the trampoline label.
                if (SubstrateUtil.HOSTED) {
                    SharedMethod callTarget = (SharedMethod) EnterpriseSubstrateFrameContextSupport.getStackOverflowCallTarget(crb, method);
                    if (CodeCompressionSupport.shouldCallViaPLTGOT(method, callTarget)) {
                        // Tail calls via GOT are only used for AOT compilations.
                        conditionalStackOverflowTailCallViaGOT(crb, masm, cc, callTarget, tempReg);
                    } else {
                        branchToTrampoline(crb, masm, cc, trampolines.createOrGetStackOverflowTrampoline());
                    }
                } else {
                    branchToTrampoline(crb, masm, cc, trampolines.createOrGetStackOverflowTrampoline());
                }

                // mov SP for the frame
                if (deoptFrameSize == 0) {
                    // Without a deopt frame, the frame is built directly from tempReg. For
                    // example, totalFrameSize 96 and frameSize 80 give a 16-byte frame record that
                    // stp stores at tempReg+80, the top of the new frame.
                    int frameRecordSize = totalFrameSize - frameSize;
                    // Push LR, FP
                    masm.stp(64, SubstrateAArch64RegisterConfig.fp, AArch64.lr,
                                    AArch64Address.createImmediateAddress(64, AArch64Address.AddressingMode.IMMEDIATE_PAIR_SIGNED_SCALED, tempReg, totalFrameSize - frameRecordSize));
                    // When set, FP ends up at old sp minus 16 in that example, which is the
                    // address of the stored record.
                    if (preserveFramePointer) {
                        // establish FP
                        masm.sub(64, SubstrateAArch64RegisterConfig.fp, AArch64.sp, frameRecordSize);
                    }
                    // sp is set only after the frame record store, which addresses relative to the
                    // new sp in tempReg, so its offset stays in range for a large frame.
                    masm.mov(64, AArch64.sp, tempReg);
                    // Returning skips the generic setup below, which would otherwise build the
                    // frame a second time.
                    return;
                }
            }
            // With a deoptimization frame, the regular frame setup is emitted after the check
            super.makeFrameWithoutRuntimeCodeOffset(crb, masm, totalFrameSize, frameSize);
        }

        @Override
        public void leave(CompilationResultBuilder crb) {
            // The parent tears down the frame and restores LR first, so authentication and the
            // safepoint check both run with the caller's sp and LR.
            super.leave(crb);

            AArch64MacroAssembler masm = (AArch64MacroAssembler) crb.asm;

            if (SubstrateControlFlowIntegrity.enabled()) {
                masm.autiasp(); // authenticate the lr (at this point it should have been restored
                // from the stack)
            }

            // The check runs after the frame is gone, so taking the slow path is a tail call. The
            // guarantee stops the build on platforms without callee-saved register support.
            if (frameContextSupport.emitSafepointCheckInEpilogue(method)) {
                VMError.guarantee(CalleeSavedRegisters.supportedByPlatform(), "Non-object return value is preserved via callee saved registers");
                SAFEPOINT_CHECK_OP.emitCode(crb, masm);
                // The branch condition comes from the op that emitted the check, so the two always
                // agree.
                AArch64Assembler.ConditionFlag cc = SAFEPOINT_CHECK_OP.getConditionFlag();

                if (SubstrateUtil.HOSTED) {
                    SharedMethod callTarget = (SharedMethod) EnterpriseSubstrateFrameContextSupport.getSlowPathSafepointCallTarget(crb, method);
                    if (CodeCompressionSupport.shouldCallViaPLTGOT(method, callTarget)) {
                        // Use tail call via GOT
                        try (AArch64MacroAssembler.ScratchRegister sc = masm.getScratchRegister()) {
                            conditionalTailCallViaGOT(crb, masm, cc, callTarget, sc.getRegister());
                        }
                    } else {
                        branchToTrampoline(crb, masm, cc, trampolines.createOrGetSlowPathSafepointTrampoline());
                    }
                } else {
                    branchToTrampoline(crb, masm, cc, trampolines.createOrGetSlowPathSafepointTrampoline());
                }
            }
        }

        @Override
        public void emitTailCallTrampolines(CompilationResultBuilder crb) {
            AArch64MacroAssembler masm = (AArch64MacroAssembler) crb.asm;

            // Each label is bound only if a branch created it; the presence checks keep
            // createOrGet from making an unused label.
            if (trampolines.isStackOverflowTrampolinePresent()) {
                masm.bind(trampolines.createOrGetStackOverflowTrampoline());
                // Only this trampoline authenticates LR. It is reached from the prologue, where LR
                // is still signed, while the safepoint branch follows the autiasp already done in
                // leave.
                if (SubstrateControlFlowIntegrity.enabled()) {
                    masm.autiasp(); // authenticate the lr (at this point, it should have been
                    // restored from the stack)
                }
                emitTrampolineCall(crb, masm, EnterpriseSubstrateFrameContextSupport.getStackOverflowCallTarget(crb, this.method));
            }

            if (trampolines.isSlowPathSafepointTrampolinePresent()) {
                masm.bind(trampolines.createOrGetSlowPathSafepointTrampoline());
                emitTrampolineCall(crb, masm, EnterpriseSubstrateFrameContextSupport.getSlowPathSafepointCallTarget(crb, this.method));
            }
        }

        /**
         * Hosted code emits a direct jump recorded as a call for later patching. Runtime code
         * loads the absolute target address into a scratch register and jumps through it, recorded
         * as an indirect call.
         */
        private void emitTrampolineCall(CompilationResultBuilder crb, AArch64MacroAssembler masm, ResolvedJavaMethod callTarget) {
            int before = masm.position();
            if (SubstrateUtil.HOSTED) {
                masm.jmp();
                int after = masm.position();
                crb.recordDirectCall(before, after, callTarget, null);
            } else {
                // use a temporary register
                try (AArch64MacroAssembler.ScratchRegister scratch = masm.getScratchRegister()) {
                    Register temp = scratch.getRegister();
                    masm.mov(temp, EnterpriseSubstrateFrameContextSupport.getCallTargetAddress(callTarget));
                    masm.jmp(temp);

                    int after = masm.position();
                    crb.recordIndirectCall(before, after, callTarget, null);
                }
            }
        }

        private void branchToTrampoline(CompilationResultBuilder crb, AArch64MacroAssembler masm, AArch64Assembler.ConditionFlag cc, Label trampoline) {
            // AArch64 conditional branches reach about 1 MB, while unconditional branches reach
            // much farther. Under conservative label ranges, the condition is inverted to skip
            // over an unconditional jump.
            boolean maybeTooFar = crb.usesConservativeLabelRanges();
            if (maybeTooFar) {
                Label skip = new Label();
                masm.branchConditionally(cc.negate(), skip);
                masm.jmp(trampoline);
                masm.bind(skip);
            } else {
                masm.branchConditionally(cc, trampoline);
            }
        }
    }

    @Platforms(Platform.HOSTED_ONLY.class)
    private static void conditionalTailCallViaGOT(CompilationResultBuilder crb, AArch64MacroAssembler masm, AArch64Assembler.ConditionFlag cc, SharedMethod callTarget, Register targetRegister) {
        // The inverted condition lets the fast path branch past the GOT jump, and the slow path
        // falls into it.
        Label fastPathBranchLabel = new Label();
        masm.branchConditionally(cc.negate(), fastPathBranchLabel);
        tailCallViaGOT(crb, masm, callTarget, targetRegister);
        masm.bind(fastPathBranchLabel);
    }

    @Platforms(Platform.HOSTED_ONLY.class)
    private static void conditionalStackOverflowTailCallViaGOT(CompilationResultBuilder crb, AArch64MacroAssembler masm, AArch64Assembler.ConditionFlag cc, SharedMethod callTarget,
                    Register targetRegister) {
        // Unlike the epilogue variant, this authenticates LR before jumping, because on the
        // prologue path LR has been signed but not yet authenticated.
        Label fastPathBranchLabel = new Label();
        masm.branchConditionally(cc.negate(), fastPathBranchLabel);
        if (SubstrateControlFlowIntegrity.enabled()) {
            masm.autiasp(); // authenticate the lr before jumping
        }
        tailCallViaGOT(crb, masm, callTarget, targetRegister);
        masm.bind(fastPathBranchLabel);
    }

    @Platforms(Platform.HOSTED_ONLY.class)
    private static void tailCallViaGOT(CompilationResultBuilder crb, AArch64MacroAssembler masm, SharedMethod callTarget, Register targetRegister) {
        // The method's GOT entry index is turned into a byte offset from the heap base register.
        int gotEntry = PLTGOTConfiguration.singleton().getMethodGOTEntry(callTarget);
        int gotEntryOffset = GOTAccess.getGOTEntryOffsetFromHeapRegister(gotEntry);

        int before = masm.position();
        // makeAddress may need the scratch register when the offset does not fit an immediate, so
        // targetRegister must be a different register.
        try (AArch64MacroAssembler.ScratchRegister scratchRegister = masm.getScratchRegister()) {
            // The GOT is accessed using the heap base register
            Register heapBaseRegister = ReservedRegisters.singleton().getHeapBaseRegister();
            AArch64Address gotEntryAddress = masm.makeAddress(64, heapBaseRegister, gotEntryOffset, scratchRegister.getRegister());
            masm.ldr(64, targetRegister, gotEntryAddress);
        }
        masm.jmp(targetRegister);
        int after = masm.position();
        // The indirect call spans both the load and the jump, and the GOTCall infopoint marks
        // where the load starts.
        crb.recordIndirectCall(before, after, callTarget, null);
        crb.compilationResult.addInfopoint(new GOTCall(before, null, InfopointReason.BYTECODE_POSITION, callTarget));
    }

    @Override
    protected FrameContext createFrameContext(SharedMethod method, Deoptimizer.StubType stubType, CallingConvention callingConvention) {
        // Interpreter stubs always get the parent frame context. Other methods get the enterprise
        // one when tail calls or offset randomization apply, or when control-flow integrity is
        // enabled.
        boolean useEnterpriseFrameContext = frameContextSupport.canEmitTailCalls(method) || shouldRandomizeRuntimeCodeOffset(method);
        if (!stubType.isInterpreterStub() && (useEnterpriseFrameContext || SubstrateControlFlowIntegrity.enabled())) {
            return new EnterpriseSubstrateAArch64FrameContext(method);
        } else {
            return super.createFrameContext(method, stubType, callingConvention);
        }
    }

    @Override
    public boolean stackOverflowCheckedInPrologue(SharedMethod method) {
        return frameContextSupport.stackOverflowCheckedInPrologue(method);
    }

    @Override
    public boolean safepointCheckedInEpilogue(SharedMethod method) {
        return frameContextSupport.safepointCheckedInEpilogue(method);
    }

    @Override
    protected void finalizeCode(CompilationResultBuilder crb) {
        // This runs after the method body, so the trampolines are placed past the main code;
        // contexts without trampolines emit nothing here.
        if (crb.frameContext instanceof EnterpriseSubstrateFrameContextSupport.FrameContextWithTailCallTrampolines) {
            ((EnterpriseSubstrateFrameContextSupport.FrameContextWithTailCallTrampolines) crb.frameContext).emitTailCallTrampolines(crb);
        }
    }

    protected void resetForEmittingCode(CompilationResultBuilder crb) {
        // Clearing drops labels left from a previous emission, so the next pass creates and binds
        // its own.
        if (crb.frameContext instanceof EnterpriseSubstrateAArch64FrameContext) {
            EnterpriseSubstrateAArch64FrameContext reusedFrameContext = (EnterpriseSubstrateAArch64FrameContext) crb.frameContext;
            reusedFrameContext.trampolines.clear();
        }
    }
}
