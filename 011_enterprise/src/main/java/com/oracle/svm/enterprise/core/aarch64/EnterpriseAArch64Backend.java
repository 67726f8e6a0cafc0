/*
 * Extends the AArch64 Substrate backend with its own move factory, kind tool, LIR generator, node
 * LIR builder and frame context. The LIR generator appends atomic operations built by
 * AArch64AtomicOpFactory. The node builder records GOT call offsets as infopoints. The frame
 * context can add prologue padding and pointer authentication, and can put an inline stack
 * overflow check in the prologue and a safepoint check in the epilogue. Each check branches to an
 * out-of-line slow path that finalizeCode binds after the method body, and resetForEmittingCode
 * clears those labels before code is emitted again.
 */
package com.oracle.svm.enterprise.core.aarch64;

import com.oracle.graal.compiler.enterprise.EnterpriseVerifierSupport;
import com.oracle.svm.core.CalleeSavedRegisters;
import com.oracle.svm.core.ReservedRegisters;
import com.oracle.svm.core.SubstrateControlFlowIntegrity;
import com.oracle.svm.core.SubstrateUtil;
import com.oracle.svm.core.deopt.Deoptimizer;
import com.oracle.svm.core.graal.aarch64.AArch64SafepointCheckOp;
import com.oracle.svm.core.graal.aarch64.SubstrateAArch64Backend;
import com.oracle.svm.core.graal.aarch64.SubstrateAArch64RegisterConfig;
import com.oracle.svm.core.graal.snippets.StackOverflowCheckImpl;
import com.oracle.svm.core.meta.SharedMethod;
import com.oracle.svm.core.threadlocal.VMThreadLocalOffsetProvider;
import com.oracle.svm.core.util.VMError;
import com.oracle.svm.enterprise.core.EnterpriseOptions;
import com.oracle.svm.enterprise.core.EnterpriseLIRGeneratorTool;
import com.oracle.svm.enterprise.core.EnterpriseSubstrateFrameContextSupport;
import com.oracle.svm.graal.pltgot.GOTCall;
import com.oracle.svm.graal.pltgot.SubstrateGOTCallTargetNode;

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
import jdk.vm.ci.meta.ResolvedJavaMethod;
import jdk.vm.ci.meta.Value;

class EnterpriseAArch64Backend extends SubstrateAArch64Backend {
    /**
     * Shared by every frame context this backend creates; it decides per method whether the
     * prologue stack check and the epilogue safepoint check are emitted, and the two query
     * overrides below read the same answers from it.
     */
    EnterpriseSubstrateFrameContextSupport frameContextSupport = new EnterpriseSubstrateFrameContextSupport(true);

    EnterpriseAArch64Backend(Providers providers) {
        super(providers);
    }

    /**
     * Both overrides delegate unchanged to the superclass, so constant inlining and object
     * constant loads behave exactly as in the base factory.
     */
    protected class ConstantMoveFactory extends SubstrateAArch64MoveFactory {
        ConstantMoveFactory(SharedMethod method, LIRKindTool kindTool) {
            super(method, kindTool);
        }

        @Override
        public boolean canInlineConstant(Constant c) {
            return super.canInlineConstant(c);
        }

        @Override
        protected AArch64LIRInstruction loadObjectConstant(AllocatableValue dest, CompressibleConstant constant) {
            return super.loadObjectConstant(dest, constant);
        }
    }

    @Override
    protected AArch64MoveFactory createMoveFactory(LIRGenerationResult lirGenRes) {
        // The cast requires the generation result to be a SubstrateLIRGenerationResult; any other
        // type throws ClassCastException here.
        SharedMethod method = ((SubstrateLIRGenerationResult) lirGenRes).getMethod();
        AArch64MoveFactory moveFactory = new ConstantMoveFactory(method, this.createLirKindTool());
        // For vectorization targets the scalar factory is wrapped, and the wrapper gets backup
        // stack slots from this compilation's frame map builder.
        if(this.isVectorizationTarget()) {
            moveFactory = new AArch64VectorMoveFactory(moveFactory, new MoveFactory.BackupSlotProvider(lirGenRes.getFrameMapBuilder()));
        }

        return (AArch64MoveFactory)moveFactory;
    }

    protected static final class NarrowOopKindTool extends SubstrateAArch64LIRKindTool implements AArch64SimdLIRKindTool {
        @Override
        public LIRKind getNarrowOopKind() {
            // A compressed reference is 32 bits (DWORD) when compressed references are enabled,
            // otherwise a full 64-bit QWORD.
            return LIRKind.compressedReference(EnterpriseOptions.useCompressedReferences() ? AArch64Kind.DWORD : AArch64Kind.QWORD);
        }
    }

    /**
     * Returns a new instance on each call; createMoveFactory and newLIRGenerator each request
     * their own.
     */
    protected AArch64LIRKindTool createLirKindTool() {
        return new NarrowOopKindTool();
    }

    protected class EnterpriseVectorLIRGenerator extends SubstrateAArch64VectorLIRGenerator implements EnterpriseLIRGeneratorTool {
        public EnterpriseVectorLIRGenerator(LIRKindTool tool, AArch64ArithmeticLIRGenerator arithmeticGen, MoveFactory moveFactory, Providers registers, LIRGenerationResult generationResult) {
            super(EnterpriseAArch64Backend.this, tool, arithmeticGen, moveFactory, registers, generationResult);
        }

        /**
         * Only useCae, the operand size and the three values reach the factory; the trailing enum
         * argument is not used. The built instruction is appended to the current LIR block.
         */
        @Override
        public void emitAtomicOp(boolean useCae, int operandSize, Value outValue, Value cmpValue, Value newValue, Enum<?> concat) {
            this.append(AArch64AtomicOpFactory.create(useCae, operandSize, this,
                            outValue, cmpValue, newValue));

        }

    }

    @Override
    public LIRGeneratorTool newLIRGenerator(LIRGenerationResult lirGenRes) {
        // The heap base register is passed to the arithmetic generator only under linear pointer
        // compression; otherwise it receives null.
        RegisterValue heapBaseRegister = useLinearPointerCompression() ? ReservedRegisters.singleton().getHeapBaseRegister().asValue(LIRKind.unknownReference(AArch64Kind.QWORD)) : null;
        AArch64MoveFactory moveFactory = this.createMoveFactory(lirGenRes);

        // Both branches build the same generator class; vectorization only requires the arithmetic
        // generator to be the vector variant, and the cast fails if createArithmeticLIRGen returns
        // another type.
        if(this.isVectorizationTarget()) {
            AArch64VectorArithmeticLIRGenerator arithmeticGen = (AArch64VectorArithmeticLIRGenerator)this.createArithmeticLIRGen(heapBaseRegister);
            return new EnterpriseVectorLIRGenerator(this.createLirKindTool(),
                            arithmeticGen, moveFactory, this.getProviders(), lirGenRes);
        }
        AArch64ArithmeticLIRGenerator arithmeticGen = this.createArithmeticLIRGen(heapBaseRegister);
        return new EnterpriseVectorLIRGenerator(this.createLirKindTool(), arithmeticGen, moveFactory, this.getProviders(), lirGenRes);
    }

    class GOTNodeLIRBuilder extends SubstrateAArch64NodeLIRBuilder {
        GOTNodeLIRBuilder(StructuredGraph graph, LIRGeneratorTool gen, AArch64NodeMatchRules m) {
            super(EnterpriseAArch64Backend.this, graph, gen, m);
        }

        @Override
        public BiConsumer<CompilationResultBuilder, Integer> getOffsetRecorder(IndirectCallTargetNode node) {
            // Only GOT call targets get a recorder, which adds a GOTCall infopoint at the emitted
            // call offset; returning null leaves other indirect calls without one.
            if ((Object) node instanceof SubstrateGOTCallTargetNode) {
                return (cb, offset) -> cb.compilationResult.addInfopoint(new GOTCall(offset, null, InfopointReason.BYTECODE_POSITION));
            }
            return null;
        }

    }

    @Override
    public NodeLIRBuilderTool newNodeLIRBuilder(StructuredGraph graph, LIRGeneratorTool gen) {
        // The graph verification runs only when Java assertions are enabled.
        assert EnterpriseVerifierSupport.forOptions(graph.getOptions()).verify(graph);
        AArch64NodeMatchRules m = createMatchRules(gen);
        return new GOTNodeLIRBuilder(graph, gen, m);
    }

    /**
     * A single stateless op instance is shared by all frame contexts to emit the epilogue
     * safepoint poll.
     */
    private static final AArch64SafepointCheckOp safepointCheckOp = new AArch64SafepointCheckOp();

    class EnterpriseFrameContext extends SubstrateAArch64FrameContext implements EnterpriseSubstrateFrameContextSupport.SlowPathFrameContext {

        /**
         * The stack overflow and safepoint slow paths for the frame being generated.
         */
        private EnterpriseSubstrateFrameContextSupport.SlowPathLabels frameLabels = new EnterpriseSubstrateFrameContextSupport.SlowPathLabels();

        EnterpriseFrameContext(SharedMethod method) {
            super(method);
        }

        @Override
        protected void makeFrame(CompilationResultBuilder crb, AArch64MacroAssembler asm, int frameSize, int saveAreaSize) {
            // AArch64 instructions are 4 bytes, so the requested byte count is rounded up to whole
            // instructions and each is filled with brk #0; for example 6 bytes rounds to 8 and
            // emits two brk instructions.
            if (EnterpriseSubstrateFrameContextSupport.needsProloguePadding(method)) {
                EnterpriseSubstrateFrameContextSupport.emitProloguePadding(crb, numBytes -> {
                    final int alignment = 4;
                    final int offset = NumUtil.roundUp(numBytes.intValue(), alignment);
                    assert offset % alignment == 0;
                    int numInstructions = offset / alignment;
                    for (int i = 0; i < numInstructions; ++i) {
                        asm.brk(0);
                    }
                });
            }

            // Signs the link register against the stack pointer before any frame code stores it;
            // leave and the stack overflow slow path authenticate it again.
            if (SubstrateControlFlowIntegrity.enabled()) {
                asm.paciasp();
            }

            if (frameContextSupport.emitsStackOverflowCheck(method)) {
                makeStackCheckFrame(crb, asm, frameSize, saveAreaSize);
            } else {
                super.makeFrame(crb, asm, frameSize, saveAreaSize);
            }
        }

        /**
         * The new stack pointer is computed into a scratch register and compared unsigned with the
         * thread's stack boundary, loaded through the thread register. If it is lower than or
         * equal to the boundary, control goes to the overflow slow path before anything has been
         * stored.
         */
        private void makeStackCheckFrame(CompilationResultBuilder crb, AArch64MacroAssembler asm, int frameSize, int saveAreaSize) {
            boolean preserveFramePointer = ((SubstrateAArch64RegisterConfig) crb.frameMap.getRegisterConfig()).shouldPreserveFramePointer();

            int restoreSize;
            try (AArch64MacroAssembler.ScratchRegister r = asm.getScratchRegister()) {
                Register scratch = r.getRegister();
                /*
                 * Compare the stack pointer after allocating the frame to the stack boundary.
                 */
                restoreSize = EnterpriseSubstrateFrameContextSupport.getAdditionalFrameSize(crb);
                asm.sub(64, scratch, AArch64.sp, frameSize + restoreSize);
                try (AArch64MacroAssembler.ScratchRegister r2 = asm.getScratchRegister()) {
                    Register scratch2 = r2.getRegister();
                    asm.ldr(64, scratch2, AArch64Address.createImmediateAddress(64, AArch64Address.AddressingMode.IMMEDIATE_UNSIGNED_SCALED, ReservedRegisters.singleton().getThreadRegister(), VMThreadLocalOffsetProvider.getOffset(StackOverflowCheckImpl.stackBoundaryTL)));
                    asm.cmp(64, scratch, scratch2);
                }
                // Under conservative label ranges the slow path may lie beyond a conditional
                // branch's reach, so an inverted short branch skips an unconditional jump instead.
                if (crb.usesConservativeLabelRanges()) {
                    Label safe = new Label();
                    asm.branchConditionally(AArch64Assembler.ConditionFlag.HI, safe);
                    asm.jmp(frameLabels.stackOverflowLabel());
                    asm.bind(safe);
                } else {
                    asm.branchConditionally(AArch64Assembler.ConditionFlag.LS, frameLabels.stackOverflowLabel());
                }

                // With no additional frame size the frame is built here from the checked value.
                // The fp/lr pair goes at scratch + (frameSize - frameRecordSize), which is
                // saveAreaSize: with frameSize 64 and saveAreaSize 48 the 16-byte record lands at
                // scratch+48, just below the old sp.
                if (restoreSize == 0) {
                    int frameRecordSize = frameSize - saveAreaSize;
                    asm.stp(64, /* frame pointer */SubstrateAArch64RegisterConfig.fp, /* link register */AArch64.lr,
                                    AArch64Address.createImmediateAddress(64, AArch64Address.AddressingMode.IMMEDIATE_PAIR_SIGNED_SCALED, scratch, frameSize - frameRecordSize));
                    if (preserveFramePointer) {
                        /*
                         * Point the frame pointer at the saved frame record.
                         */
                        asm.sub(64, SubstrateAArch64RegisterConfig.fp, AArch64.sp, frameRecordSize);
                    }
                    // sp is updated last, after the pair is stored relative to scratch and fp is
                    // derived from the old sp.
                    asm.mov(64, AArch64.sp, scratch);
                }
            }
            // With a nonzero additional size only the check is done here, and the superclass
            // builds the frame as usual.
            if (restoreSize != 0) {
                super.makeFrame(crb, asm, frameSize, saveAreaSize);
            }
        }

        @Override
        public void leave(CompilationResultBuilder crb) {
            // The frame is torn down first, so autiasp authenticates the link register after it
            // has been restored from the frame.
            super.leave(crb);
            AArch64MacroAssembler asm = (AArch64MacroAssembler) crb.asm;

            if (SubstrateControlFlowIntegrity.enabled()) {
                asm.autiasp();
            }

            // The poll runs after the frame is gone; the guarantee holds because a non-object
            // return value survives the slow path only in callee-saved registers.
            if (frameContextSupport.emitsSafepointCheck(method)) {
                VMError.guarantee(CalleeSavedRegisters.supportedByPlatform(), "Non-object return value is preserved via callee saved registers");
                safepointCheckOp.emitCode(crb, asm);
                if (crb.usesConservativeLabelRanges()) {
                    Label safe = new Label();
                    // The negated condition jumps over the far unconditional jump to the safepoint
                    // path.
                    asm.branchConditionally(safepointCheckOp.getConditionFlag().negate(), safe);
                    asm.jmp(frameLabels.safepointLabel());
                    asm.bind(safe);
                } else {
                    asm.branchConditionally(safepointCheckOp.getConditionFlag(), frameLabels.safepointLabel());
                }
            }
        }

        @Override
        public void emitSlowPaths(CompilationResultBuilder crb) {
            // Runs after the method body, so each slow path label bound here is one the prologue
            // or epilogue branched to.
            AArch64MacroAssembler asm = (AArch64MacroAssembler) crb.asm;

            // Stack overflow slow path
            if (frameLabels.hasStackOverflowPath()) {
                asm.bind(frameLabels.stackOverflowLabel());

                // The overflow branch is taken right after paciasp and before the frame exists, so
                // the signed link register must be authenticated before leaving.
                if (SubstrateControlFlowIntegrity.enabled()) {
                    asm.autiasp();
                }

                ResolvedJavaMethod stackOverflowStub = EnterpriseSubstrateFrameContextSupport.getStackOverflowStub(crb, method);
                emitDirectJump(crb, asm, stackOverflowStub);
            }

            // Safepoint slow path
            if (frameLabels.hasSafepointPath()) {
                // No autiasp here because leave already authenticated the link register before the
                // safepoint poll.
                asm.bind(frameLabels.safepointLabel());
                ResolvedJavaMethod safepointStub = EnterpriseSubstrateFrameContextSupport.getSafepointStub(crb, method);
                emitDirectJump(crb, asm, safepointStub);
            }
        }

        /**
         * In the image builder a PC-relative jump is emitted and recorded as a direct call so it
         * can be patched later. At run time the stub's absolute address is loaded into a scratch
         * register and the indirect jump is recorded. Both records span from pos to the end of the
         * jump.
         */
        private void emitDirectJump(CompilationResultBuilder crb, AArch64MacroAssembler asm, ResolvedJavaMethod method) {
            int pos = asm.position();
            if (SubstrateUtil.HOSTED) {
                asm.jmp();
                crb.recordDirectCall(pos, asm.position(), method, null);
            } else {
                try (AArch64MacroAssembler.ScratchRegister r = asm.getScratchRegister()) {
                    Register scratch = r.getRegister();
                    asm.mov(scratch, EnterpriseSubstrateFrameContextSupport.getCodeAddress(method));
                    asm.jmp(scratch);
                    crb.recordIndirectCall(pos, asm.position(), method, null);
                }
            }
        }
    }

    @Override
    protected FrameContext createFrameContext(SharedMethod method, Deoptimizer.StubType stubType, CallingConvention cc) {
        // A custom context is used when the support needs one, when prologue padding is required,
        // or when control-flow integrity is on; interpreter stubs always get the superclass
        // context.
        boolean customFrameRequired = frameContextSupport.requiresCustomFrame(method) || EnterpriseSubstrateFrameContextSupport.needsProloguePadding(method);

        if (!stubType.isInterpreterStub() && (customFrameRequired || SubstrateControlFlowIntegrity.enabled())) {
            return new EnterpriseFrameContext(method);
        } else {
            return super.createFrameContext(method, stubType, cc);
        }
    }

    /**
     * Answers from the same support object that drives emission, so callers agree with what the
     * prologue actually checks.
     */
    @Override
    public boolean stackOverflowCheckedInPrologue(SharedMethod method) {
        return frameContextSupport.stackOverflowCheckedInPrologue(method);
    }

    @Override
    public boolean safepointCheckedInEpilogue(SharedMethod method) {
        // Delegates for the same reason, matching the epilogue's safepoint check.
        return frameContextSupport.safepointCheckedInEpilogue(method);
    }

    @Override
    protected void finalizeCode(CompilationResultBuilder crb) {
        // Only contexts that implement the slow path interface emit out-of-line code after the
        // body.
        if (crb.frameContext instanceof EnterpriseSubstrateFrameContextSupport.SlowPathFrameContext) {
            ((EnterpriseSubstrateFrameContextSupport.SlowPathFrameContext) crb.frameContext).emitSlowPaths(crb);
        }
    }

    @Override
    protected void resetForEmittingCode(CompilationResultBuilder crb) {
        // Labels bound during an earlier emission would otherwise be reused when code is emitted
        // again.
        if (crb.frameContext instanceof EnterpriseFrameContext) {
            ((EnterpriseFrameContext) crb.frameContext).frameLabels.clear();
        }
    }
}
