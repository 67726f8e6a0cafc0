/*
 * Extends the Substrate AArch64 backend with vector-capable LIR generation, custom prologues and
 * epilogues, and out-of-line stubs. When the target has ASIMD, the arithmetic generator, move
 * factory, match rules and LIR generator are all swapped for their vector variants.
 * createFrameContext picks an interpreter enter or leave frame, a BackendFrameContext, or the
 * default. A BackendFrameContext's prologue may branch to an overflow label and its epilogue to a
 * safepoint label. finalizeCode later binds those labels and emits the jumps to the stubs.
 * resetForEmittingCode clears the labels before emission is repeated. newLIRGenerationResult
 * reserves outgoing stack space for the interpreter stubs.
 */
package com.oracle.svm.enterprise.core.aarch64;

import com.oracle.svm.core.CalleeSavedRegisters;
import com.oracle.svm.core.ReservedRegisters;
import com.oracle.svm.core.SubstrateControlFlowIntegrity;
import com.oracle.svm.core.SubstrateUtil;
import com.oracle.svm.core.config.ConfigurationValues;
import com.oracle.svm.core.deopt.Deoptimizer;
import com.oracle.svm.core.graal.aarch64.AArch64SafepointCheckOp;
import com.oracle.svm.core.graal.aarch64.SubstrateAArch64Backend;
import com.oracle.svm.core.graal.aarch64.SubstrateAArch64RegisterConfig;
import com.oracle.svm.core.graal.snippets.StackOverflowCheckImpl;
import com.oracle.svm.core.interpreter.InterpreterSupport;
import com.oracle.svm.core.meta.SharedMethod;
import com.oracle.svm.core.threadlocal.VMThreadLocalOffsetProvider;
import com.oracle.svm.core.util.VMError;
import com.oracle.svm.enterprise.core.EnterpriseSubstrateFrameContextSupport;
import com.oracle.svm.enterprise.core.EnterpriseCoreOptions;
import com.oracle.svm.enterprise.core.LirAtomicEmitter;
import com.oracle.svm.graal.pltgot.GOTCall;
import com.oracle.svm.graal.pltgot.SubstrateGOTCallTargetNode;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

import jdk.graal.compiler.asm.Label;
import jdk.graal.compiler.asm.aarch64.AArch64Address;
import jdk.graal.compiler.asm.aarch64.AArch64Assembler;
import jdk.graal.compiler.asm.aarch64.AArch64MacroAssembler;
import jdk.graal.compiler.core.aarch64.AArch64ArithmeticLIRGenerator;
import jdk.graal.compiler.core.aarch64.AArch64LIRKindTool;
import jdk.graal.compiler.core.aarch64.AArch64MoveFactory;
import jdk.graal.compiler.core.aarch64.AArch64NodeMatchRules;
import jdk.graal.compiler.core.common.CompilationIdentifier;
import jdk.graal.compiler.core.common.LIRKind;
import jdk.graal.compiler.core.common.NumUtil;
import jdk.graal.compiler.core.common.alloc.RegisterAllocationConfig;
import jdk.graal.compiler.core.common.calc.Condition;
import jdk.graal.compiler.core.common.spi.LIRKindTool;
import jdk.graal.compiler.core.common.type.CompressibleConstant;
import jdk.graal.compiler.lir.LIR;
import jdk.graal.compiler.lir.Variable;
import jdk.graal.compiler.lir.aarch64.AArch64LIRInstruction;
import jdk.graal.compiler.lir.asm.CompilationResultBuilder;
import jdk.graal.compiler.lir.asm.FrameContext;
import jdk.graal.compiler.lir.framemap.FrameMap;
import jdk.graal.compiler.lir.framemap.FrameMapBuilderTool;
import jdk.graal.compiler.lir.gen.LIRGenerationResult;
import jdk.graal.compiler.lir.gen.LIRGeneratorTool;
import jdk.graal.compiler.lir.gen.MoveFactory;
import jdk.graal.compiler.nodes.IndirectCallTargetNode;
import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.nodes.spi.NodeLIRBuilderTool;
import jdk.graal.compiler.phases.util.Providers;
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

import com.oracle.graal.vector.lir.aarch64.VectorLIRGeneratorBase;
import com.oracle.graal.vector.lir.aarch64.VectorMoveFactory;
import com.oracle.graal.vector.lir.aarch64.VectorAArch64MatchRules;
import com.oracle.graal.vector.lir.aarch64.VectorLIRKindToolExt;
import com.oracle.graal.vector.nodes.simd.VectorConstant;

class EnterpriseAArch64Backend extends SubstrateAArch64Backend {
    /**
     * One support instance per backend answers every per-method frame question. It decides whether
     * a method needs a custom frame, a stack-check frame or a safepoint epilogue, and it also
     * backs the two public check queries.
     */
    EnterpriseSubstrateFrameContextSupport frameContextSupport = new EnterpriseSubstrateFrameContextSupport(true);

    EnterpriseAArch64Backend(Providers providers) {
        super(providers);
    }

    /**
     * Reads the CPU features of the configured target on every call. createArithmeticLIRGen,
     * createMoveFactory, createMatchRules and newLIRGenerator all branch on this result, so they
     * agree for any given target.
     */
    private static boolean hasAsimdFeature() {
        return ((AArch64) ConfigurationValues.getTarget().arch).getFeatures().contains(AArch64.CPUFeature.ASIMD);
    }

    @Override
    protected AArch64ArithmeticLIRGenerator createArithmeticLIRGen(AllocatableValue nullRegisterValue) {
        if (hasAsimdFeature()) {
            // newLIRGenerator casts this result to VectorLIRGeneratorBase whenever ASIMD is
            // present, so this branch must keep returning that type.
            return new VectorLIRGeneratorBase(nullRegisterValue);
        }
        return super.createArithmeticLIRGen(nullRegisterValue);
    }


    /**
     * Both overrides just delegate to the Substrate move factory, so constant inlining and object
     * constant loads behave as in the base class.
     */
    protected class BackendMoveFactory extends SubstrateAArch64MoveFactory {

        BackendMoveFactory(SharedMethod method, LIRKindTool lirKindTool) {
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
    protected AArch64MoveFactory createMoveFactory(LIRGenerationResult result) {
        // The cast holds because newLIRGenerationResult below obtains its result from the
        // Substrate superclass.
        SharedMethod method = ((SubstrateLIRGenerationResult) result).getMethod();
        AArch64MoveFactory factory = new BackendMoveFactory(method, createLirKindTool());
        if (hasAsimdFeature()) {
            // The vector move factory wraps the scalar one and can obtain backup stack slots from
            // this compilation's frame map builder.
            factory = new VectorMoveFactory(factory, new MoveFactory.BackupSlotProvider(result.getFrameMapBuilder()));
        }
        return factory;
    }
        
    protected static final class BackendLIRKindTool extends SubstrateAArch64LIRKindTool implements VectorLIRKindToolExt {
        /**
         * Narrow oops are 32-bit (DWORD) when compressed references are enabled and 64-bit (QWORD)
         * otherwise. Both cases are still marked as compressed references.
         */
        public LIRKind getNarrowOopKind() {
            if (EnterpriseCoreOptions.useCompressedReferences()) {
                return LIRKind.compressedReference(AArch64Kind.DWORD);
            } else {
                return LIRKind.compressedReference(AArch64Kind.QWORD);
            }
        }
    }

    @Override
    protected AArch64LIRKindTool createLirKindTool() {
        return new BackendLIRKindTool();
    }

    @Override
    protected AArch64NodeMatchRules createMatchRules(LIRGeneratorTool gen) {
        // The match-rule choice mirrors the arithmetic generator choice, so vector match rules
        // only run alongside the vector generator.
        if (hasAsimdFeature()) {
            return new VectorAArch64MatchRules(gen);
        } else {
            return super.createMatchRules(gen);
        }
    }

    protected class BackendLIRGenerator extends SubstrateAArch64LIRGenerator implements LirAtomicEmitter {

        public BackendLIRGenerator(LIRKindTool lirKindTool, AArch64ArithmeticLIRGenerator arith, MoveFactory moveFactory, Providers providers, LIRGenerationResult lirGenRes) {
            super(EnterpriseAArch64Backend.this, lirKindTool, arith, moveFactory, providers, lirGenRes);
        }

        @Override
        public void emit(boolean useInplace, int state, Value getAddress, Value oldValue, Value newValue, Enum<?> stage) {
            // Atomic operations are built by AArch64FrameHelper.atomicOp from the in-place flag,
            // state, address and old and new values, then appended to the current block.
            append(AArch64FrameHelper.atomicOp(useInplace, state, this, getAddress, oldValue, newValue));
        }
    }

    /**
     * Each override first asks the vector arithmetic generator. A null result means that generator
     * did not handle the case, and the scalar implementation in the superclass is used instead.
     */
    protected final class VectorLIRGenerator extends BackendLIRGenerator {

        public VectorLIRGenerator(LIRKindTool lirKindTool, VectorLIRGeneratorBase arith, MoveFactory moveFactory, Providers providers, LIRGenerationResult lirGenRes) {
            super(lirKindTool, arith, moveFactory, providers, lirGenRes);
        }

        @Override
        public Variable emitIntegerTestMove(Value leftVal, Value right, Value trueValue, Value falseValue) {
            // The cast is valid because the constructor only accepts a VectorLIRGeneratorBase as
            // the arithmetic generator.
            VectorLIRGeneratorBase gen = (VectorLIRGeneratorBase) arithmeticLIRGen;
            Variable integerTestMove = gen.integerTestMove(leftVal, right, trueValue, falseValue);
            if (integerTestMove != null) {
                return integerTestMove;
            }
            return super.emitIntegerTestMove(leftVal, right, trueValue, falseValue);
        }

        @Override
        public Variable emitConditionalMove(PlatformKind cmpKind, Value leftVal, Value right, Condition cond, boolean unorderedIsTrue, Value trueValue, Value falseValue) {
            VectorLIRGeneratorBase gen = (VectorLIRGeneratorBase) arithmeticLIRGen;
            Variable result = gen.conditionalMove(cmpKind, leftVal, right, cond, unorderedIsTrue, trueValue, falseValue);
            if (result != null) {
                return result;
            }
            return super.emitConditionalMove(cmpKind, leftVal, right, cond, unorderedIsTrue, trueValue, falseValue);
        }

        @Override
        public Value emitConstant(LIRKind kind, Constant constant) {
            // A kind with vector length 1 is a scalar, so the constant is emitted unchanged. For a
            // 4-lane kind, a plain scalar constant is first turned into
            // VectorConstant.of(constant, 4). An existing VectorConstant must already have 4
            // lanes, which the assertion checks.
            int vectorLength = kind.getPlatformKind().getVectorLength();
            if (vectorLength == 1) {
                return super.emitConstant(kind, constant);
            }

            if (constant instanceof VectorConstant) {
                VectorConstant vectorConstant = (VectorConstant) constant;
                assert vectorConstant.vectorLength() == vectorLength;
                return super.emitConstant(kind, constant);
            } else {
                return super.emitConstant(kind, VectorConstant.of(constant, vectorLength));
            }
        }

        @Override
        public Variable emitReverseBytes(Value input) {
            Variable result = ((VectorLIRGeneratorBase) arithmeticLIRGen).reverseBytes(input);
            if (result != null) {
                return result;
            }
            return super.emitReverseBytes(input);
        }
    }

    @Override
    public LIRGeneratorTool newLIRGenerator(LIRGenerationResult lirGenRes) {
        // With linear pointer compression, the heap base register, typed as a 64-bit unknown
        // reference, becomes the arithmetic generator's null register value. Otherwise null is
        // passed.
        RegisterValue nullRegisterValue = null;
        if (useLinearPointerCompression()) {
            nullRegisterValue = ReservedRegisters.singleton().getHeapBaseRegister().asValue(LIRKind.unknownReference(AArch64Kind.QWORD));
        }

        // The move factory is created once, before the branch, so both generator variants share
        // the same factory, which is vector-wrapped when ASIMD is present.
        AArch64MoveFactory moveFactory = createMoveFactory(lirGenRes);
        if (hasAsimdFeature()) {
            // The cast relies on createArithmeticLIRGen returning the vector generator under the
            // same ASIMD check.
            VectorLIRGeneratorBase arith = (VectorLIRGeneratorBase) createArithmeticLIRGen(nullRegisterValue);
            return new VectorLIRGenerator(createLirKindTool(), arith, moveFactory, getProviders(), lirGenRes);
        } else {
            AArch64ArithmeticLIRGenerator arith = createArithmeticLIRGen(nullRegisterValue);
            return new BackendLIRGenerator(createLirKindTool(), arith, moveFactory, getProviders(), lirGenRes);
        }
    }

    class BackendNodeLIRBuilder extends SubstrateAArch64NodeLIRBuilder {

        BackendNodeLIRBuilder(StructuredGraph graph, LIRGeneratorTool gen, AArch64NodeMatchRules aArch64NodeMatchRules) {
            super(EnterpriseAArch64Backend.this, graph, gen, aArch64NodeMatchRules);
        }

        @Override
        public BiConsumer<CompilationResultBuilder, Integer> getOffsetRecorder(IndirectCallTargetNode indirectCall) {
            // For GOT call targets, the recorder adds a GOTCall infopoint at the given code
            // position with BYTECODE_POSITION as the reason. Returning null for any other indirect
            // call means no offset is recorded.
            if (indirectCall instanceof SubstrateGOTCallTargetNode) {
                return (c, pos) -> c.compilationResult.addInfopoint(new GOTCall(pos, null, InfopointReason.BYTECODE_POSITION));
            }
            return null;
        }
    }

    @Override
    public NodeLIRBuilderTool newNodeLIRBuilder(StructuredGraph graph, LIRGeneratorTool lirGen) {
        // Graph verification runs only when assertions are enabled, because it sits inside an
        // assert.
        assert com.oracle.graal.compiler.enterprise.EnterpriseGraphVerifier.forOptions(graph.getOptions()).verify(graph);
        AArch64NodeMatchRules matchRules = createMatchRules(lirGen);
        return new BackendNodeLIRBuilder(graph, lirGen, matchRules);
    }

    /**
     * A single static check op is shared by every frame context; leave uses it both to emit the
     * check and to read its branch condition.
     */
    private static final AArch64SafepointCheckOp safepointCheckOp = new AArch64SafepointCheckOp();

    class BackendFrameContext extends SubstrateAArch64FrameContext
            implements EnterpriseSubstrateFrameContextSupport.FrameStubCallback {

        /**
         * The labels belong to one frame context. The prologue and epilogue branch to them, and
         * emitStubs binds the ones that were used.
         */
        private EnterpriseSubstrateFrameContextSupport.FrameStubLabels stubLabels;

        BackendFrameContext(SharedMethod method) {
            super(method);
            this.stubLabels = new EnterpriseSubstrateFrameContextSupport.FrameStubLabels();
        }

        @Override
        protected void makeFrame(CompilationResultBuilder crb, AArch64MacroAssembler asm, int frameSize, int entryPointAlignment) {
            // Example of the padding: a request of 6 is rounded up to 8 by the 4-byte patch size,
            // giving two brk #0 instructions, each 4 bytes long.
            if (EnterpriseSubstrateFrameContextSupport.usesBreakpointPadding(method)) {
                EnterpriseSubstrateFrameContextSupport.emitBreakpointPadding(crb, (Consumer<Integer>) nops -> {
                    int patchSize = 4;
                    int padding = NumUtil.roundUp(nops, patchSize);
                    assert padding % patchSize == 0;
                    for (int i = 0; i < padding / patchSize; i++) {
                        asm.brk(0);
                    }
                });
            }
            // paciasp signs lr before any frame is built. The matching autiasp runs in leave and
            // on the overflow stub path.
            if (SubstrateControlFlowIntegrity.enabled()) {
                asm.paciasp();
            }
            if (frameContextSupport.hasStackCheckFrame(method)) {
                makeStackCheckFrame(crb, asm, frameSize, entryPointAlignment);
            } else {
                super.makeFrame(crb, asm, frameSize, entryPointAlignment);
            }
        }

        private void makeStackCheckFrame(CompilationResultBuilder crb, AArch64MacroAssembler asm, int frameSize, int entryPointAlignment) {
            boolean preserveFramePointer = ((SubstrateAArch64RegisterConfig) crb.frameMap.getRegisterConfig()).shouldPreserveFramePointer();

            try (AArch64MacroAssembler.ScratchRegister sc = asm.getScratchRegister()) {
                Register limitReg = sc.getRegister();
                int stubSize = EnterpriseSubstrateFrameContextSupport.frameStubSize(crb);
                // limitReg becomes the stack pointer the method would have after allocating the
                // frame plus room for a frame stub.
                asm.sub(64, limitReg, AArch64.sp, frameSize + stubSize);

                try (AArch64MacroAssembler.ScratchRegister sc2 = asm.getScratchRegister()) {
                    Register stackLimit = sc2.getRegister();
                    int offset = VMThreadLocalOffsetProvider.getOffset(StackOverflowCheckImpl.stackBoundaryTL);

                    // The stack boundary is loaded from the thread register at its thread-local
                    // offset. The unsigned scaled form requires that offset to be a non-negative
                    // multiple of 8 within the encodable range.
                    asm.ldr(64, stackLimit, AArch64Address.createImmediateAddress(64, AArch64Address.AddressingMode.IMMEDIATE_UNSIGNED_SCALED, ReservedRegisters.singleton().getThreadRegister(), offset));
                    asm.cmp(64, limitReg, stackLimit);
                }
                // A conditional branch on AArch64 reaches only ±1MB. With conservative label
                // ranges, the code inverts the test and uses an unconditional jump to reach the
                // overflow label. Either way, the overflow path is taken when limitReg is at or
                // below the boundary (unsigned).
                if (crb.usesConservativeLabelRanges()) {
                    Label enter = new Label();
                    asm.branchConditionally(AArch64Assembler.ConditionFlag.HI, enter);
                    asm.jmp(stubLabels.overflowLabel());
                    asm.bind(enter);
                } else {
                    asm.branchConditionally(AArch64Assembler.ConditionFlag.LS, stubLabels.overflowLabel());
                }
                // With no frame stub, the frame is built here directly from limitReg. Example:
                // frameSize 64 and alignment 16 give a record size of 48. fp and lr are then
                // stored at limitReg + 16, and fp becomes sp - 48, which is the same address.
                if (stubSize == 0) {
                    int frameRecordSizeForStackOverflowCheck = frameSize - entryPointAlignment;
                    asm.stp(64, SubstrateAArch64RegisterConfig.fp, AArch64.lr, AArch64Address.createImmediateAddress(64, AArch64Address.AddressingMode.IMMEDIATE_PAIR_SIGNED_SCALED, limitReg, frameSize - frameRecordSizeForStackOverflowCheck));
                    if (preserveFramePointer) {
                        asm.sub(64, SubstrateAArch64RegisterConfig.fp, AArch64.sp, frameRecordSizeForStackOverflowCheck);
                    }
                    // sp is moved last, after the stores and after fp has been computed from the
                    // old sp.
                    asm.mov(64, AArch64.sp, limitReg);
                    return;
                }
            }
            // with a frame stub present, the standard frame setup is used
            super.makeFrame(crb, asm, frameSize, entryPointAlignment);
        }

        @Override
        public void leave(CompilationResultBuilder crb) {
            // The frame is torn down first, so autiasp authenticates lr after it has been
            // restored.
            super.leave(crb);
            AArch64MacroAssembler asm = (AArch64MacroAssembler) crb.asm;
            if (SubstrateControlFlowIntegrity.enabled()) {
                asm.autiasp();
            }
            if (frameContextSupport.needsSafepointEpilogue(method)) {
                VMError.guarantee(CalleeSavedRegisters.supportedByPlatform(), "Non-object return value is preserved via callee saved registers");
                // The safepoint check runs after the frame has been removed. When the check's
                // condition holds, control branches to the safepoint stub; otherwise it falls
                // through to the return.
                safepointCheckOp.emitCode(crb, asm);
                if (crb.usesConservativeLabelRanges()) {
                    Label enter = new Label();
                    // As in the prologue, the condition is negated so that the far jump can be
                    // unconditional when label ranges are conservative.
                    asm.branchConditionally(safepointCheckOp.getConditionFlag().negate(), enter);
                    asm.jmp(stubLabels.safepointLabel());
                    asm.bind(enter);
                } else {
                    asm.branchConditionally(safepointCheckOp.getConditionFlag(), stubLabels.safepointLabel());
                }
            }
        }

        @Override
        public void emitStubs(CompilationResultBuilder crb) {
            AArch64MacroAssembler asm = (AArch64MacroAssembler) crb.asm;
            // Each stub is emitted only if its label was used during this emission.
            if (stubLabels.hasOverflowStub()) {
                asm.bind(stubLabels.overflowLabel());
                if (SubstrateControlFlowIntegrity.enabled()) {
                    // The overflow branch leaves before the frame is built, while lr is still
                    // signed, so the signature is checked here before jumping to the stub. The
                    // safepoint path runs after leave, which has already done this.
                    asm.autiasp();
                }
                emitJumpToMethod(crb, asm, EnterpriseSubstrateFrameContextSupport.overflowStub(crb, method));
            }
            if (stubLabels.hasSafepointStub()) {
                asm.bind(stubLabels.safepointLabel());
                emitJumpToMethod(crb, asm, EnterpriseSubstrateFrameContextSupport.safepointStub(crb, method));
            }
        }

        private void emitJumpToMethod(CompilationResultBuilder crb, AArch64MacroAssembler asm, ResolvedJavaMethod targetMethod) {
            int before = asm.position();
            // During image build, a direct jump is emitted and recorded as a direct call covering
            // its instruction range. At runtime, the stub address is loaded into a scratch
            // register and jumped to, and the sequence is recorded as an indirect call.
            if (SubstrateUtil.HOSTED) {
                asm.jmp();
                int after = asm.position();
                crb.recordDirectCall(before, after, targetMethod, null);
            } else {
                try (AArch64MacroAssembler.ScratchRegister sc = asm.getScratchRegister()) {
                    Register scratch = sc.getRegister();
                    asm.mov(scratch, EnterpriseSubstrateFrameContextSupport.stubAddress(targetMethod));
                    asm.jmp(scratch);
                    int after = asm.position();
                    crb.recordIndirectCall(before, after, targetMethod, null);
                }
            }
        }
    }

    @Override
    protected FrameContext createFrameContext(SharedMethod method, Deoptimizer.StubType deoptStubType, CallingConvention cc) {
        // When interpreter support is enabled, the interpreter enter and leave stubs get dedicated
        // frames and never reach the checks below.
        if (InterpreterSupport.isEnabled()) {
            if (deoptStubType == Deoptimizer.StubType.InterpreterEnterStub) {
                return new AArch64InterpreterStubs.InterpreterEnterFrame(method);
            } else if (deoptStubType == Deoptimizer.StubType.InterpreterLeaveStub) {
                return new AArch64InterpreterStubs.InterpreterLeaveFrame(method);
            }
        }

        // Control-flow integrity alone forces BackendFrameContext, because only that context emits
        // paciasp and autiasp.
        if (frameContextSupport.needsCustomFrame(method) || EnterpriseSubstrateFrameContextSupport.usesBreakpointPadding(method) ||
            SubstrateControlFlowIntegrity.enabled()) {
            return new BackendFrameContext(method);
        }
        return super.createFrameContext(method, deoptStubType, cc);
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
        // Any frame context that implements the stub callback emits its stubs here, after the
        // method body.
        if (crb.frameContext instanceof EnterpriseSubstrateFrameContextSupport.FrameStubCallback) {
            ((EnterpriseSubstrateFrameContextSupport.FrameStubCallback) crb.frameContext).emitStubs(crb);
        }
    }

    @Override
    protected void resetForEmittingCode(CompilationResultBuilder crb) {
        // Before code is emitted again for the same frame context, the labels from the previous
        // pass are cleared so that they are not reused.
        if (crb.frameContext instanceof BackendFrameContext) {
            ((BackendFrameContext) crb.frameContext).stubLabels.clear();
        }
    }

    @Override
    public LIRGenerationResult newLIRGenerationResult(CompilationIdentifier compilationId, LIR lir, RegisterAllocationConfig registerAllocationConfig, StructuredGraph graph, Object stub) {
        LIRGenerationResult lirGenerationResult = super.newLIRGenerationResult(compilationId, lir, registerAllocationConfig, graph, stub);
        SharedMethod method = (SharedMethod) graph.method();
        FrameMap frameMap = ((FrameMapBuilderTool) lirGenerationResult.getFrameMapBuilder()).getFrameMap();
        // The two interpreter stub types reserve outgoing space in the frame map, sized by
        // AArch64InterpreterStubs. All other methods keep the superclass result unchanged.
        Deoptimizer.StubType stubType = method.getDeoptStubType();
        if (stubType == Deoptimizer.StubType.InterpreterEnterStub) {
            frameMap.reserveOutgoing(AArch64InterpreterStubs.enterStubOutgoingSize());
        } else if (stubType == Deoptimizer.StubType.InterpreterLeaveStub) {
            frameMap.reserveOutgoing(AArch64InterpreterStubs.leaveStubOutgoingSize());
        }
        return lirGenerationResult;
    }

}
