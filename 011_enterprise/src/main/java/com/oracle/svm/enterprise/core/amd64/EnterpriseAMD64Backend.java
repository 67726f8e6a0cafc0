/*
 * Specializes the Substrate AMD64 backend by supplying its own assembler, move factory, LIR kind
 * tool, LIR generator, node LIR builder and, for selected methods, frame context. That frame
 * context can pad the method entry with int3, check for stack overflow in the prologue and check
 * for a pending safepoint in the epilogue. In hosted compilation these checks become conditional
 * direct calls to handlers; at run time they branch to labels. The slow-path stubs that bind those
 * labels are appended by emitCode after the method body, and resetForEmittingCode clears the
 * labels so that a repeated emission starts fresh. Reference compression decides whether narrow
 * oops are 32-bit and which object constants may be inlined.
 */
package com.oracle.svm.enterprise.core.amd64;

import com.oracle.graal.compiler.enterprise.EnterpriseVerifierSupport;
import com.oracle.graal.compiler.enterprise.phases.constantblinding.ConstantBlindingSupport;
import com.oracle.svm.core.CalleeSavedRegisters;
import com.oracle.svm.core.ReservedRegisters;
import com.oracle.svm.core.SubstrateControlFlowIntegrity;
import com.oracle.svm.core.SubstrateUtil;
import com.oracle.svm.core.config.ConfigurationValues;
import com.oracle.svm.core.deopt.Deoptimizer;
import com.oracle.svm.core.graal.amd64.AMD64ReturnOp;
import com.oracle.svm.core.graal.amd64.AMD64SafepointCheckOp;
import com.oracle.svm.core.graal.amd64.SubstrateAMD64Backend;
import com.oracle.svm.core.graal.code.SubstrateCallingConvention;
import com.oracle.svm.core.graal.code.SubstrateCallingConventionType;
import com.oracle.svm.core.graal.snippets.StackOverflowCheckImpl;
import com.oracle.svm.core.meta.CompressedNullConstant;
import com.oracle.svm.core.meta.SharedMethod;
import com.oracle.svm.core.threadlocal.VMThreadLocalOffsetProvider;
import com.oracle.svm.core.util.VMError;
import com.oracle.svm.enterprise.core.EnterpriseReferenceCompression;
import com.oracle.svm.enterprise.core.EnterpriseSubstrateFrameContextSupport;
import com.oracle.svm.enterprise.core.EnterpriseLIRGeneratorTool;
import com.oracle.svm.graal.pltgot.GOTCall;
import com.oracle.svm.graal.pltgot.SubstrateGOTCallTargetNode;

import java.util.function.BiConsumer;

import jdk.graal.compiler.asm.amd64.AMD64Address;
import jdk.graal.compiler.asm.amd64.AMD64Assembler;
import jdk.graal.compiler.asm.amd64.AMD64BaseAssembler;
import jdk.graal.compiler.asm.amd64.AMD64MacroAssembler;
import jdk.graal.compiler.code.CompilationResult;
import jdk.graal.compiler.core.amd64.AMD64ArithmeticLIRGenerator;
import jdk.graal.compiler.core.amd64.AMD64MoveFactoryBase;
import jdk.graal.compiler.core.amd64.AMD64NodeMatchRules;
import jdk.graal.compiler.core.common.LIRKind;
import jdk.graal.compiler.core.common.spi.LIRKindTool;
import jdk.graal.compiler.core.common.type.CompressibleConstant;
import jdk.graal.compiler.lir.amd64.AMD64LIRInstruction;
import jdk.graal.compiler.lir.asm.CompilationResultBuilder;
import jdk.graal.compiler.lir.asm.CompilationResultBuilderFactory;
import jdk.graal.compiler.lir.asm.EntryPointDecorator;
import jdk.graal.compiler.lir.asm.FrameContext;
import jdk.graal.compiler.lir.framemap.FrameMap;
import jdk.graal.compiler.lir.gen.LIRGenerationResult;
import jdk.graal.compiler.lir.gen.LIRGeneratorTool;
import jdk.graal.compiler.lir.gen.MoveFactory;
import jdk.graal.compiler.nodes.IndirectCallTargetNode;
import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.nodes.spi.NodeLIRBuilderTool;
import jdk.graal.compiler.options.OptionValues;
import jdk.graal.compiler.phases.util.Providers;
import jdk.graal.compiler.vector.lir.amd64.AMD64SimdLIRKindTool;
import jdk.graal.compiler.vector.lir.amd64.AMD64VectorArithmeticLIRGenerator;
import jdk.graal.compiler.vector.lir.amd64.AMD64VectorMoveFactory;
import jdk.vm.ci.amd64.AMD64;
import jdk.vm.ci.amd64.AMD64Kind;
import jdk.vm.ci.code.CallingConvention;
import jdk.vm.ci.code.Register;
import jdk.vm.ci.code.RegisterValue;
import jdk.vm.ci.code.ValueUtil;
import jdk.vm.ci.code.site.InfopointReason;
import jdk.vm.ci.meta.AllocatableValue;
import jdk.vm.ci.meta.Constant;
import jdk.vm.ci.meta.ConstantReflectionProvider;
import jdk.vm.ci.meta.ResolvedJavaMethod;
import jdk.vm.ci.meta.Value;

public class EnterpriseAMD64Backend extends SubstrateAMD64Backend {

    /**
     * Consulted per method to decide whether the prologue stack check, the epilogue safepoint
     * check and the enterprise frame context are used, and to answer the two "checked in" queries
     * below.
     */
    EnterpriseSubstrateFrameContextSupport frameContextSupport = new EnterpriseSubstrateFrameContextSupport(false);

    public EnterpriseAMD64Backend(Providers providers) {
        super(providers);
    }

    /**
     * When constant blinding is enabled for this LIR's options and compilation happens at image
     * run time (HOSTED false), the assembler encodes every non-zero displacement in four bytes;
     * hosted builds keep the default encoding.
     */
    @Override
    public CompilationResultBuilder newCompilationResultBuilder(LIRGenerationResult lirGenResult, FrameMap frameMap, CompilationResult compilationResult, CompilationResultBuilderFactory factory,
                    EntryPointDecorator entryPointDecorator) {
        CompilationResultBuilder res = super.newCompilationResultBuilder(lirGenResult, frameMap, compilationResult, factory, entryPointDecorator);
        if (ConstantBlindingSupport.isEnabled(lirGenResult.getLIR().getOptions()) && !SubstrateUtil.HOSTED) {
            ((AMD64BaseAssembler) res.asm).setForce4ByteNonZeroDisplacements(true);
        }
        return res;
    }

    /**
     * The choice is made on every call from the global CFI setting: software CFI selects
     * SoftwareCFIAssembler, and any other configuration selects EnterpriseAMD64Assembler.
     */
    @Override
    protected AMD64MacroAssembler createAssembler(OptionValues options) {
        if (SubstrateControlFlowIntegrity.useSoftwareCFI()) {
            return new SoftwareCFIAssembler(getTarget(), options, true);
        } else {
            return new EnterpriseAMD64Assembler(getTarget(), options, true);
        }
    }

    /**
     * Move factory that limits which constants may become immediates and sends eligible image heap
     * object loads to ImageHeapLoadOp.
     */
    protected class EnterpriseMoveFactory extends SubstrateAMD64MoveFactory {
        EnterpriseMoveFactory(MoveFactory.BackupSlotProvider backupSlotProvider, SharedMethod method, LIRKindTool tool) {
            super(backupSlotProvider, method, tool);
        }

        /**
         * With compressed references disabled, every decision goes to the superclass. With them
         * enabled, an uncompressed CompressibleConstant returns false, so it must be loaded into a
         * register instead of being used as an immediate.
         */
        @Override
        public boolean canInlineConstant(Constant c) {
            if (!EnterpriseReferenceCompression.useCompressedReferences()) {
                return super.canInlineConstant(c);
            }
            if (CompressedNullConstant.COMPRESSED_NULL.equals(c)) {
                /* null is always a 32-bit 0 independent of the heap base */
                return true;
            }
            if (c instanceof CompressibleConstant) {
                CompressibleConstant cc = ((CompressibleConstant) c);
                /* Only compressed constants can be inlined as immediates. */
                return cc.isCompressed();
            }
            return super.canInlineConstant(c);
        }

        /**
         * Only uncompressed constants that AMD64ImageHeapAddressOptimizationPhase.canOptimize
         * accepts take the ImageHeapLoadOp path; compressed or rejected constants use the
         * superclass load.
         */
        @Override
        protected AMD64LIRInstruction loadObjectConstant(AllocatableValue dst, CompressibleConstant constant) {
            ConstantReflectionProvider constantReflection = EnterpriseAMD64Backend.this.getProviders().getConstantReflection();
            if (!constant.isCompressed() && AMD64ImageHeapAddressOptimizationPhase.canOptimize(constant, constantReflection)) {
                /* Image heap constants get a dedicated load. */
                return new ImageHeapLoadOp(dst, constant);
            }
            return super.loadObjectConstant(dst, constant);
        }
    }

    /**
     * Gives a 32-bit DWORD reference kind under compressed references and a 64-bit QWORD kind
     * otherwise, checked on each call.
     */
    protected static final class NarrowOopLIRKindTool  extends SubstrateAMD64LIRKindTool implements AMD64SimdLIRKindTool {
        @Override
        public LIRKind getNarrowOopKind() {
            return LIRKind.compressedReference(EnterpriseReferenceCompression.useCompressedReferences() ? AMD64Kind.DWORD : AMD64Kind.QWORD);
        }
    }

    /**
     * The result must be a SubstrateLIRGenerationResult or the cast fails. On a vectorization
     * target the enterprise factory is wrapped in AMD64VectorMoveFactory, using the SIMD encoding
     * derived from the target CPU features.
     */
    @Override
    protected AMD64MoveFactoryBase createMoveFactory(LIRGenerationResult res, MoveFactory.BackupSlotProvider backupSlotProvider) {
        SharedMethod method = ((SubstrateLIRGenerationResult) res).getMethod();
        AMD64MoveFactoryBase r = new EnterpriseMoveFactory(backupSlotProvider, method, createLirKindTool());
        if (isVectorizationTarget()) {
            r = new AMD64VectorMoveFactory(r, backupSlotProvider,
                            AMD64Assembler.AMD64SIMDInstructionEncoding.forFeatures(((AMD64) ConfigurationValues.getTarget().arch).getFeatures()));
        }
        return r;
    }

    /**
     * Each call returns a new instance, so the move factory and the LIR generator receive separate
     * kind tools.
     */
    @Override
    protected LIRKindTool createLirKindTool() {
        return new NarrowOopLIRKindTool();
    }

    /**
     * LIR generator that emits the enterprise atomic operations and, with software CFI, checked
     * return operations.
     */
    protected class EnterpriseVectorLIRGenerator extends SubstrateAMD64VectorLIRGenerator implements EnterpriseLIRGeneratorTool {
        public EnterpriseVectorLIRGenerator(LIRKindTool tool, AMD64ArithmeticLIRGenerator arithmeticLIRGen, MoveFactory moveFactory, Providers prov, LIRGenerationResult lirGenRes) {
            super(EnterpriseAMD64Backend.this, tool, arithmeticLIRGen, moveFactory, prov, lirGenRes);
        }

        /**
         * cpuFeature is cast to AMD64.CPUFeature, so another enum type throws ClassCastException;
         * AMD64AtomicOps builds the instruction and append adds it to the LIR being generated.
         */
        @Override
        public void emitAtomicOp(boolean is64Bit, int op, Value result, Value address, Value value, Enum<?> cpuFeature) {
            append(AMD64AtomicOps.create(is64Bit, op, this, result, address, value, (AMD64.CPUFeature) cpuFeature));
        }

        /**
         * Without software CFI a plain AMD64ReturnOp is returned. Under software CFI, the last
         * argument is true when the method has callee-saved registers or its calling convention
         * uses a return buffer.
         */
        @Override
        protected AMD64ReturnOp emitReturnOp(AllocatableValue value) {
            if (SubstrateControlFlowIntegrity.useSoftwareCFI()) {
                /*
                 * Native-ABI methods get no CFI check in the epilogue when the CFI mode excludes
                 * native code.
                 */
                SubstrateCallingConventionType cc = (SubstrateCallingConventionType) ((SubstrateCallingConvention) getResult().getCallingConvention()).getType();
                boolean hasCalleeSavedRegisters = getResult().getMethod().hasCalleeSavedRegisters();
                // Example: a native-ABI method under SW_NONATIVE gets false, while a Java-ABI
                // method, or any method under another software CFI mode, gets true.
                boolean emitCfiCheckInEpilogue = !(cc.nativeABI() && SubstrateControlFlowIntegrity.singleton().getCFIMode() == SubstrateControlFlowIntegrity.CFIOptions.SW_NONATIVE);
                return new SoftwareCFIReturnOp(value, emitCfiCheckInEpilogue, hasCalleeSavedRegisters || cc.usesReturnBuffer());
            }
            return new AMD64ReturnOp(value);
        }

    }

    /**
     * The heap base register reaches the arithmetic generator only with linear pointer
     * compression; otherwise it is null. Both branches build the same generator type and differ
     * only in how the arithmetic generator is created.
     */
    @Override
    public LIRGeneratorTool newLIRGenerator(LIRGenerationResult res) {
        MoveFactory.BackupSlotProvider backupSlotProvider = new MoveFactory.BackupSlotProvider(res.getFrameMapBuilder());
        RegisterValue heapBaseRegister = useLinearPointerCompression() ? ReservedRegisters.singleton().getHeapBaseRegister().asValue() : null;
        AMD64ArithmeticLIRGenerator arithmeticLIRGen;
        AMD64MoveFactoryBase moveFactory = createMoveFactory(res, backupSlotProvider);
        EnterpriseVectorLIRGenerator r;
        if (isVectorizationTarget()) {
            // On a vectorization target, createArithmeticLIRGen must return an
            // AMD64VectorArithmeticLIRGenerator, or this cast throws.
            arithmeticLIRGen = (AMD64VectorArithmeticLIRGenerator) createArithmeticLIRGen(heapBaseRegister);
            r = new EnterpriseVectorLIRGenerator(createLirKindTool(), arithmeticLIRGen, moveFactory, getProviders(), res);
        } else {
            // Non-vector targets call the superclass factory directly.
            arithmeticLIRGen = super.createArithmeticLIRGen(heapBaseRegister);
            r = new EnterpriseVectorLIRGenerator(createLirKindTool(), arithmeticLIRGen, moveFactory, getProviders(), res);
        }
        return r;
    }

    class EnterpriseNodeLIRBuilder extends SubstrateAMD64NodeLIRBuilder {
        EnterpriseNodeLIRBuilder(StructuredGraph graph, LIRGeneratorTool gen, AMD64NodeMatchRules nodeMatchRules) {
            super(EnterpriseAMD64Backend.this, graph, gen, nodeMatchRules);
        }

        /**
         * For a SubstrateGOTCallTargetNode, the returned recorder adds a GOTCall infopoint at the
         * recorded offset with reason BYTECODE_POSITION; every other indirect call target gets
         * null.
         */
        @Override
        public BiConsumer<CompilationResultBuilder, Integer> getOffsetRecorder(IndirectCallTargetNode node) {
            if (node instanceof SubstrateGOTCallTargetNode) {
                return (crb, offsetRecorder) -> {
                    crb.compilationResult.addInfopoint(new GOTCall(offsetRecorder, null, InfopointReason.BYTECODE_POSITION));
                };
            } else {
                return null;
            }
        }
    }

    @Override
    public NodeLIRBuilderTool newNodeLIRBuilder(StructuredGraph graph, LIRGeneratorTool lirGen) {
        // The verifier runs only when assertions are enabled, because the call sits inside the
        // assert; a false result fails the assertion.
        assert EnterpriseVerifierSupport.forOptions(graph.getOptions()).verify(graph);
        AMD64NodeMatchRules nodeMatchRules = createMatchRules(lirGen);
        return new EnterpriseNodeLIRBuilder(graph, lirGen, nodeMatchRules);
    }

    /**
     * Safepoint check emitted in epilogues.
     */
    private static final AMD64SafepointCheckOp safepointCheckOp = new AMD64SafepointCheckOp();

    /**
     * Frame context for methods that need entry padding or the custom prologue and epilogue
     * checks. Run-time branches to slow paths target labels in its FrameLabels, which
     * emitSlowPathStubs binds after the method body.
     */
    class EnterpriseFrameContext extends SubstrateAMD64FrameContext implements EnterpriseSubstrateFrameContextSupport.FrameContextHook {
        /**
         * Tracks which slow-path labels were referenced; resetForEmittingCode clears it before
         * code is emitted again.
         */
        private EnterpriseSubstrateFrameContextSupport.FrameLabels labels = new EnterpriseSubstrateFrameContextSupport.FrameLabels();

        EnterpriseFrameContext(SharedMethod method, CallingConvention cc) {
            super(method, cc);
        }

        /**
         * Order of emission: entry padding, then the indirect-branch marker, then the frame. The
         * frame is reserved either inside emitStackCheck or directly by the superclass when no
         * prologue check is wanted.
         */
        @Override
        protected void makeFrame(CompilationResultBuilder crb, AMD64MacroAssembler asm) {
            if (EnterpriseSubstrateFrameContextSupport.needsEntryPadding(method)) {
                // The callback receives a frame size and emits one single-byte int3 per padding
                // byte.
                EnterpriseSubstrateFrameContextSupport.emitEntryPadding(crb, frameSize -> {
                    int wordSize = ConfigurationValues.getTarget().arch.getWordSize();
                    // Fill the padding with int3, rounded up past the next word boundary.
                    int paddedFrameSize = frameSize + (wordSize - (frameSize % wordSize));
                    for (int i = 0; i < paddedFrameSize; i++) {
                        asm.int3();
                    }
                });
            }
            /* Marker for indirect branch targets at the function entry, if needed. */
            asm.maybeEmitIndirectTargetMarker();

            if (frameContextSupport.emitsPrologueStackCheck(method)) {
                emitStackCheck(crb, asm);
            } else {
                super.reserveStackFrame(crb, asm);
            }
        }

        /**
         * Places the lowest stack address the new frame would reach into the scratch register,
         * then compares it with the thread's stack boundary, read through the thread register at
         * the stackBoundaryTL offset.
         */
        private void emitStackCheck(CompilationResultBuilder crb, AMD64MacroAssembler asm) {
            Register tailCallScratchRegister = tailCallScratchRegister(crb);
            int customSize = EnterpriseSubstrateFrameContextSupport.getCustomFrameSize(crb);
            // The return address is excluded because the caller's call instruction has already
            // pushed it. Example: totalFrameSize 48, an 8-byte return address and customSize 0
            // give lea rbx, [rsp - 40].
            int totalFrameSize = crb.frameMap.totalFrameSize() - crb.target.arch.getReturnAddressSize();
            asm.leaq(tailCallScratchRegister, new AMD64Address(AMD64.rsp, -(totalFrameSize + customSize)));
            asm.cmpq(tailCallScratchRegister, new AMD64Address(ReservedRegisters.singleton().getThreadRegister(), VMThreadLocalOffsetProvider.getOffset(StackOverflowCheckImpl.stackBoundaryTL)));
            // BelowEqual is an unsigned comparison, so a frame that reaches exactly the boundary
            // also counts as an overflow.
            AMD64Assembler.ConditionFlag dispatchOnStackOverflow = AMD64Assembler.ConditionFlag.BelowEqual;
            // Hosted compilation emits a conditional branch recorded as a direct call to the
            // handler; run-time compilation branches to a label whose stub is emitted after the
            // body.
            if (SubstrateUtil.HOSTED) {
                ResolvedJavaMethod m = EnterpriseSubstrateFrameContextSupport.getStackOverflowHandler(crb, method);
                emitDirectCall(crb, asm, dispatchOnStackOverflow, m);
            } else {
                asm.jcc(dispatchOnStackOverflow, labels.stackOverflowLabel());
            }

            // With no custom size, the computed address is already the new stack pointer, so it is
            // moved into rsp after the optional base pointer push instead of being subtracted
            // again.
            if (customSize == 0) {
                maybePushBasePointer(crb, asm);
                asm.movq(AMD64.rsp, tailCallScratchRegister);
            } else {
                /* With a custom frame size, reserve the standard frame. */
                super.reserveStackFrame(crb, asm);
            }
        }

        /**
         * The safepoint check is emitted after the superclass epilogue. It needs platform support
         * for callee-saved registers; without it, VMError stops the build.
         */
        @Override
        public void leave(CompilationResultBuilder crb) {
            super.leave(crb);
            if (frameContextSupport.emitsEpilogueSafepointCheck(method)) {
                AMD64MacroAssembler asm = (AMD64MacroAssembler) crb.asm;
                VMError.guarantee(CalleeSavedRegisters.supportedByPlatform(), "Non-object return value is preserved via callee saved registers");
                safepointCheckOp.emitCode(crb, asm);
                // The condition flag comes from the same shared op that emitted the comparison, so
                // the branch matches the flags it set.
                AMD64Assembler.ConditionFlag dispatchOnPendingSafepoint = safepointCheckOp.getConditionFlag();
                // Same hosted and run-time split as the prologue stack check.
                if (SubstrateUtil.HOSTED) {
                    ResolvedJavaMethod javaMethod = EnterpriseSubstrateFrameContextSupport.getSafepointHandler(crb, method);
                    emitDirectCall(crb, asm, dispatchOnPendingSafepoint, javaMethod);
                } else {
                    asm.jcc(dispatchOnPendingSafepoint, labels.safepointLabel());
                }
            }
        }

        /**
         * emitCode calls this after the method body. Each label is bound and given a tail jump
         * only if a branch used it, so handlers that are never referenced add no code.
         */
        @Override
        public void emitSlowPathStubs(CompilationResultBuilder crb) {
            AMD64MacroAssembler asm = (AMD64MacroAssembler) crb.asm;
            if (labels.isStackOverflowLabelUsed()) {
                asm.bind(labels.stackOverflowLabel());
                ResolvedJavaMethod m = EnterpriseSubstrateFrameContextSupport.getStackOverflowHandler(crb, method);
                emitTailJump(crb, asm, m);
            }
            if (labels.isSafepointLabelUsed()) {
                asm.bind(labels.safepointLabel());
                ResolvedJavaMethod javaMethod = EnterpriseSubstrateFrameContextSupport.getSafepointHandler(crb, method);
                emitTailJump(crb, asm, javaMethod);
            }
        }

        /**
         * Used only for run-time compilation, matching the label-based branches. The recorded
         * range covers both the address load and the jump, and it is attributed to m as an
         * indirect call.
         */
        private void emitTailJump(CompilationResultBuilder crb, AMD64MacroAssembler asm, ResolvedJavaMethod m) {
            /* Tail call as an indirect jump through the scratch register. */
            assert !SubstrateUtil.HOSTED;
            Register tailCallScratchRegister = tailCallScratchRegister(crb);
            int before = asm.position();
            asm.movq(tailCallScratchRegister, EnterpriseSubstrateFrameContextSupport.getHandlerAddress(m));
            asm.jmp(tailCallScratchRegister);
            crb.recordIndirectCall(before, asm.position(), m, null);
        }

        /**
         * rbx is clobbered in the prologue and the slow-path stubs. The assertions require that
         * the method has no callee-saved registers and that rbx is neither an argument register
         * nor callee-saved, so overwriting it cannot destroy a value that is still needed.
         */
        private Register tailCallScratchRegister(CompilationResultBuilder crb) {
            assert !method.hasCalleeSavedRegisters() : "The tail call scratch register is not compatible with callee-saved registers";
            Register r = AMD64.rbx;
            assert !callingConvention.getArguments().stream().filter(ValueUtil::isRegister).map(ValueUtil::asRegister).anyMatch(register -> r.equals(register)) : "tail call scratch register must not be an argument";
            assert !crb.frameMap.getRegisterConfig().getCalleeSaveRegisters().contains(r) : "tail call scratch register must not be callee saved";
            return r;
        }
    }

    /**
     * Emits a conditional jump with no label target and records its byte range, from before to
     * after, as a direct call to m.
     */
    static void emitDirectCall(CompilationResultBuilder crb, AMD64MacroAssembler asm, AMD64Assembler.ConditionFlag cc, ResolvedJavaMethod m) {
        int before = asm.position();
        asm.jcc(cc);
        int after = asm.position();
        crb.recordDirectCall(before, after, m, null);
    }

    /**
     * Interpreter stubs always get the superclass context. Other methods get
     * EnterpriseFrameContext when they use a custom frame context or need entry padding.
     */
    @Override
    protected FrameContext createFrameContext(SharedMethod method, Deoptimizer.StubType stubType, CallingConvention cc) {
        boolean useEnterpriseFrame = frameContextSupport.usesCustomFrameContext(method) || EnterpriseSubstrateFrameContextSupport.needsEntryPadding(method);
        if (!stubType.isInterpreterStub() && useEnterpriseFrame) {
            return new EnterpriseFrameContext(method, cc);
        }
        return super.createFrameContext(method, stubType, cc);
    }

    /**
     * Both this query and safepointCheckedInEpilogue are answered by frameContextSupport, the same
     * object that decides what the frame context emits.
     */
    @Override
    public boolean stackOverflowCheckedInPrologue(SharedMethod method) {
        return frameContextSupport.stackOverflowCheckedInPrologue(method);
    }

    @Override
    public boolean safepointCheckedInEpilogue(SharedMethod method) {
        return frameContextSupport.safepointCheckedInEpilogue(method);
    }

    /**
     * Slow-path stubs are appended after the complete body emitted by the superclass, for any
     * frame context that implements FrameContextHook.
     */
    @Override
    public void emitCode(CompilationResultBuilder crb, ResolvedJavaMethod method, EntryPointDecorator entryPointDecorator) {
        super.emitCode(crb, method, entryPointDecorator);
        if (crb.frameContext instanceof EnterpriseSubstrateFrameContextSupport.FrameContextHook fce) {
            fce.emitSlowPathStubs(crb);
        }
    }

    /**
     * Clearing the labels lets code be emitted again with the same frame context without carrying
     * over used flags or bound labels from the previous attempt.
     */
    @Override
    protected void resetForEmittingCode(CompilationResultBuilder crb) {
        super.resetForEmittingCode(crb);
        if (crb.frameContext instanceof EnterpriseFrameContext enterpriseFrameContext) {
            enterpriseFrameContext.labels.clear();
        }
    }
}
