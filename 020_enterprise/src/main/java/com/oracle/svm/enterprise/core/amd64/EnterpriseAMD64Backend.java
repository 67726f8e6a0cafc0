/*
 * Supplies the AMD64 code-generation backend, which picks vector-capable LIR generation, move
 * factories and match rules when the target CPU reports AVX, and scalar ones otherwise. LIR
 * generation builds a move factory first, then an arithmetic generator, and hands both to an
 * EnterpriseLIRGenerator or to its vector subclass. Frame contexts chosen per method emit entry
 * padding, a stack-overflow check in the prologue and a safepoint check after frame teardown. At
 * runtime these checks branch to labels whose slow paths emitCode emits after the body, and
 * resetForEmittingCode clears those labels again. Options for software CFI, compressed references
 * and constant blinding change the assembler, return ops, constant loads and narrow-oop kind.
 */
package com.oracle.svm.enterprise.core.amd64;

import com.oracle.graal.compiler.enterprise.EnterpriseGraphChecks;
import com.oracle.graal.compiler.enterprise.amd64.AMD64EnterpriseLIRGeneratorTool;
import com.oracle.graal.compiler.enterprise.phases.constantblinding.ConstantBlindingOptions;
import com.oracle.graal.vector.lir.amd64.AMD64VectorArithmeticLIRGenerator;
import com.oracle.graal.vector.lir.amd64.AMD64VectorMoveFactory;
import com.oracle.graal.vector.lir.amd64.AMD64VectorNodeMatchRules;
import com.oracle.graal.vector.lir.amd64.VectorLIRKindTool;
import com.oracle.graal.vector.nodes.simd.SimdConstant;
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
import com.oracle.svm.core.interpreter.InterpreterSupport;
import com.oracle.svm.core.meta.CompressedNullConstant;
import com.oracle.svm.core.meta.SharedMethod;
import com.oracle.svm.core.threadlocal.VMThreadLocalOffsetProvider;
import com.oracle.svm.core.util.VMError;
import com.oracle.svm.enterprise.core.EnterpriseCoreOptions;
import com.oracle.svm.enterprise.core.EnterpriseSubstrateFrameContextSupport;
import com.oracle.svm.enterprise.core.LirAtomicEmitter;
import com.oracle.svm.graal.pltgot.GOTCall;
import com.oracle.svm.graal.pltgot.SubstrateGOTCallTargetNode;

import java.util.Arrays;
import java.util.function.BiConsumer;

import jdk.graal.compiler.asm.amd64.AMD64Address;
import jdk.graal.compiler.asm.amd64.AMD64Assembler;
import jdk.graal.compiler.asm.amd64.AMD64BaseAssembler;
import jdk.graal.compiler.asm.amd64.AMD64MacroAssembler;
import jdk.graal.compiler.code.CompilationResult;
import jdk.graal.compiler.core.amd64.AMD64ArithmeticLIRGenerator;
import jdk.graal.compiler.core.amd64.AMD64MoveFactoryBase;
import jdk.graal.compiler.core.amd64.AMD64NodeMatchRules;
import jdk.graal.compiler.core.common.CompilationIdentifier;
import jdk.graal.compiler.core.common.LIRKind;
import jdk.graal.compiler.core.common.alloc.RegisterAllocationConfig;
import jdk.graal.compiler.core.common.calc.Condition;
import jdk.graal.compiler.core.common.spi.LIRKindTool;
import jdk.graal.compiler.core.common.type.CompressibleConstant;
import jdk.graal.compiler.lir.LIR;
import jdk.graal.compiler.lir.Variable;
import jdk.graal.compiler.lir.amd64.AMD64LIRInstruction;
import jdk.graal.compiler.lir.asm.CompilationResultBuilder;
import jdk.graal.compiler.lir.asm.CompilationResultBuilderFactory;
import jdk.graal.compiler.lir.asm.EntryPointDecorator;
import jdk.graal.compiler.lir.asm.FrameContext;
import jdk.graal.compiler.lir.framemap.FrameMap;
import jdk.graal.compiler.lir.framemap.FrameMapBuilderTool;
import jdk.graal.compiler.lir.gen.LIRGenerationResult;
import jdk.graal.compiler.lir.gen.LIRGeneratorTool;
import jdk.graal.compiler.lir.gen.MoveFactory;
import jdk.graal.compiler.nodes.IndirectCallTargetNode;
import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.nodes.spi.NodeLIRBuilderTool;
import jdk.graal.compiler.options.OptionValues;
import jdk.graal.compiler.phases.util.Providers;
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
import jdk.vm.ci.meta.PlatformKind;
import jdk.vm.ci.meta.ResolvedJavaMethod;
import jdk.vm.ci.meta.Value;

public class EnterpriseAMD64Backend extends SubstrateAMD64Backend {

    /**
     * Consulted by the frame contexts, by createFrameContext and by the two query methods below;
     * it decides per method whether the prologue stack check, the epilogue safepoint check or a
     * custom frame context is used.
     */
    EnterpriseSubstrateFrameContextSupport frameSupport = new EnterpriseSubstrateFrameContextSupport(false);

    public EnterpriseAMD64Backend(Providers providers) {
        super(providers);
    }

    /**
     * Reads the feature set of the configured target, so every AVX-dependent choice below agrees:
     * the arithmetic generator, move factory, match rules and LIR generator.
     */
    private static boolean hasAvxSupport() {
        return ((AMD64) ConfigurationValues.getTarget().arch).getFeatures().contains(AMD64.CPUFeature.AVX);
    }

    @Override
    protected AMD64ArithmeticLIRGenerator createArithmeticLIRGen(RegisterValue nullRegisterValue) {
        // With AVX the vector arithmetic generator is returned, and newLIRGenerator relies on this
        // when it casts the result to AMD64VectorArithmeticLIRGenerator.
        if (hasAvxSupport()) {
            return AMD64VectorArithmeticLIRGenerator.create(nullRegisterValue, ConfigurationValues.getTarget().arch);
        } else {
            return super.createArithmeticLIRGen(nullRegisterValue);
        }
    }

    @Override
    public CompilationResultBuilder newCompilationResultBuilder(LIRGenerationResult lirGenRes, FrameMap frameMap, CompilationResult compilationResult,
                    CompilationResultBuilderFactory factory, EntryPointDecorator entryPointDecorator) {
        CompilationResultBuilder getPutDoNotUseImmediatesToInstrumentObjects = super.newCompilationResultBuilder(lirGenRes, frameMap, compilationResult, factory, entryPointDecorator);
        // This applies only to runtime compilations with constant blinding enabled; image builds
        // (HOSTED) keep the default encoding. The assembler is then set to use the 4-byte
        // displacement form for non-zero displacements.
        if (ConstantBlindingOptions.isEnabled(lirGenRes.getLIR().getOptions()) && !SubstrateUtil.HOSTED) {
            ((AMD64BaseAssembler) getPutDoNotUseImmediatesToInstrumentObjects.asm).setForce4ByteNonZeroDisplacements(true);
        }
        return getPutDoNotUseImmediatesToInstrumentObjects;
    }

    @Override
    protected AMD64MacroAssembler createAssembler(OptionValues optionValues) {
        if (SubstrateControlFlowIntegrity.useSoftwareCFI()) {
            /* Enable CFI check insertion */
            return new SoftwareCFIAssembler(getTarget(), optionValues, true);
        }
        /* Without software CFI, the base class assembler is used */
        return super.createAssembler(optionValues);
    }

    /**
     * The method stored in the generation result is passed to the move factory, which uses it when
     * handling constants. The cast assumes the result is a SubstrateLIRGenerationResult.
     */
    protected AMD64MoveFactoryBase createMoveFactory(LIRGenerationResult res, MoveFactory.BackupSlotProvider backupSlotProvider) {
        SharedMethod method = ((SubstrateLIRGenerationResult) res).getMethod();
        AMD64MoveFactoryBase moveFactory = new EnterpriseMoveFactory(backupSlotProvider, method, createLirKindTool());
        // The scalar factory is wrapped rather than replaced and is passed to the vector factory.
        // The SIMD encoding is chosen from the same target features that hasAvxSupport reads.
        if (hasAvxSupport()) {
            moveFactory = new AMD64VectorMoveFactory(moveFactory, backupSlotProvider, AMD64Assembler.AMD64SIMDInstructionEncoding
                            .forFeatures(((AMD64) ConfigurationValues.getTarget().arch).getFeatures()));
        }
        return moveFactory;
    }

    @Override
    protected AMD64NodeMatchRules createMatchRules(LIRGeneratorTool gen) {
        if (hasAvxSupport()) {
            return new AMD64VectorNodeMatchRules(gen);
        } else {
            return super.createMatchRules(gen);
        }
    }

    /**
     * Narrow oops are 32-bit (DWORD) when compressed references are on and 64-bit (QWORD)
     * otherwise, so they occupy 4 or 8 bytes.
     */
    protected static final class NarrowOopLIRKindTool extends SubstrateAMD64LIRKindTool implements VectorLIRKindTool {
        public LIRKind getNarrowOopKind() {
            return LIRKind.compressedReference(EnterpriseCoreOptions.useCompressedReferences() ? AMD64Kind.DWORD : AMD64Kind.QWORD);
        }
    }

    /**
     * Returns a new kind tool on each call; newLIRGenerator and createMoveFactory each build their
     * own.
     */
    protected LIRKindTool createLirKindTool() {
        return new NarrowOopLIRKindTool();
    }

    public LIRGeneratorTool newLIRGenerator(LIRGenerationResult lirGenRes) {
        /* LIR instruction generation part. */

        RegisterValue nullRegisterValue = null;
        // With linear pointer compression the heap base register is passed to the arithmetic
        // generator as the null register value; otherwise that value stays null.
        if (useLinearPointerCompression()) {
            nullRegisterValue = ReservedRegisters.singleton().getHeapBaseRegister().asValue();
        }

        // The move factory is built first because both generator branches need it. Its backup
        // slots come from this compilation's frame map builder.
        AMD64MoveFactoryBase moveFactory = createMoveFactory(lirGenRes, new MoveFactory.BackupSlotProvider(lirGenRes.getFrameMapBuilder()));

        if (hasAvxSupport()) {
            // The cast holds because createArithmeticLIRGen returns the vector generator whenever
            // AVX is present.
            AMD64VectorArithmeticLIRGenerator arithmeticLIRGen = (AMD64VectorArithmeticLIRGenerator) createArithmeticLIRGen(nullRegisterValue);
            return new VectorLIRGenerator(createLirKindTool(), arithmeticLIRGen, moveFactory, getProviders(), lirGenRes);
        } else {
            // Without AVX this gives the same generator that createArithmeticLIRGen would return,
            // because the override falls back to this same super call.
            AMD64ArithmeticLIRGenerator arithmeticLIRGen = super.createArithmeticLIRGen(nullRegisterValue);
            return new EnterpriseLIRGenerator(createLirKindTool(), arithmeticLIRGen, moveFactory, getProviders(), lirGenRes);
        }
    }

    /**
     * Move factory that changes which object constants may be inlined and how uncompressed image
     * heap constants are loaded.
     */
    protected class EnterpriseMoveFactory extends SubstrateAMD64MoveFactory {
        EnterpriseMoveFactory(MoveFactory.BackupSlotProvider backupSlotProvider, SharedMethod method, LIRKindTool lirKindTool) {
            super(backupSlotProvider, method, lirKindTool);
        }

        @Override
        public boolean canInlineConstant(Constant c) {
            // This holds only with compressed references. The compressed null constant is always
            // inlinable, and any other CompressibleConstant is inlinable exactly when it is
            // already compressed, so an uncompressed one returns false without reaching the
            // superclass. All other constants follow the inherited rule.
            if (EnterpriseCoreOptions.useCompressedReferences()) {
                if (CompressedNullConstant.COMPRESSED_NULL.equals(c)) {
                    return true;
                } else if (c instanceof CompressibleConstant) {
                    return ((CompressibleConstant) c).isCompressed();
                }
            }
            return super.canInlineConstant(c);
        }

        @Override
        protected AMD64LIRInstruction loadObjectConstant(AllocatableValue dst, CompressibleConstant constant) {
            ConstantReflectionProvider constantReflection = EnterpriseAMD64Backend.this.getProviders().getConstantReflection();
            // An uncompressed object constant that the image heap address phase accepts is loaded
            // relative to the heap base. Compressed constants and rejected ones take the inherited
            // load.
            if (!constant.isCompressed() && AMD64ImageHeapAddressOptimizationPhase.canInlineConstant(constant, constantReflection)) {
                return new HeapBaseConstantLoadOp(dst, constant);
            } else {
                return super.loadObjectConstant(dst, constant);
            }
        }
    }

    /**
     * Adds feature-gated atomic ops and a CFI-aware return op to the inherited LIR generator;
     * VectorLIRGenerator extends it for AVX targets.
     */
    protected class EnterpriseLIRGenerator extends SubstrateAMD64LIRGenerator implements AMD64EnterpriseLIRGeneratorTool, LirAtomicEmitter {

        public EnterpriseLIRGenerator(LIRKindTool lirKindTool, AMD64ArithmeticLIRGenerator arithmeticLIRGenerator, MoveFactory moveFactory, Providers providers,
                        LIRGenerationResult lirGenRes) {
            super(EnterpriseAMD64Backend.this, lirKindTool, arithmeticLIRGenerator, moveFactory, providers, lirGenRes);
        }

        @Override
        public void emit(boolean atomicSourceSupported, int bytes, Value address, Value increment, Value result, Enum<?> featureName) {
            // featureName must be an AMD64.CPUFeature or the cast throws. The op that
            // FeatureOpEmitter builds is appended to the instruction stream.
            append(FeatureOpEmitter.create(atomicSourceSupported, bytes, this, address, increment, result, (AMD64.CPUFeature) featureName));
        }

        protected AMD64ReturnOp emitReturnOp(AllocatableValue operand) {
            // With software CFI the return op is chosen from the method's calling convention;
            // otherwise a plain AMD64ReturnOp is used.
            if (SubstrateControlFlowIntegrity.useSoftwareCFI()) {
                SubstrateCallingConvention cc = (SubstrateCallingConvention) getResult().getCallingConvention();
                SubstrateCallingConventionType cct = (SubstrateCallingConventionType) cc.getType();
                // Registers are zapped for every method that does not use the native ABI, and for
                // native-ABI methods unless the CFI mode is SW_NONATIVE. For example, a native-ABI
                // method under SW_NONATIVE gets false.
                boolean zapRegisters = !cct.nativeABI() || SubstrateControlFlowIntegrity.singleton().getCFIMode() != SubstrateControlFlowIntegrity.CFIOptions.SW_NONATIVE;
                // This is true when the method has callee-saved registers or its calling
                // convention uses a return buffer.
                boolean callerSavedRegisters = getResult().getMethod().hasCalleeSavedRegisters() || cct.usesReturnBuffer();
                return new ControlFlowIntegrityReturnOp(operand, zapRegisters, callerSavedRegisters);
            }
            return new AMD64ReturnOp(operand);
        }
    }

    protected final class VectorLIRGenerator extends EnterpriseLIRGenerator {

        public VectorLIRGenerator(LIRKindTool kindTool, AMD64VectorArithmeticLIRGenerator arithmetic, MoveFactory moveFactory, Providers providers,
                        LIRGenerationResult lirGenRes) {
            super(kindTool, arithmetic, moveFactory, providers, lirGenRes);
        }

        @Override
        public Variable emitIntegerTestMove(Value leftVal, Value right, Value trueValue, Value falseValue) {
            // A null result means the vector generator did not lower these operands, so the
            // inherited scalar lowering is used.
            final Variable result = ((AMD64VectorArithmeticLIRGenerator) arithmeticLIRGen).emitVectorIntegerTestMove(leftVal, right, trueValue, falseValue);
            if (result != null) {
                return result;
            }
            return super.emitIntegerTestMove(leftVal, right, trueValue, falseValue);
        }

        @Override
        public Variable emitConditionalMove(PlatformKind cmpKind, Value leftVal, Value right, Condition condition, boolean unorderedIsTrue, Value trueValue, Value falseValue) {
            // The fallback works as above: a null result from the vector generator selects the
            // inherited conditional move.
            final Variable result = ((AMD64VectorArithmeticLIRGenerator) arithmeticLIRGen).emitVectorConditionalMove(cmpKind, leftVal, right, condition, unorderedIsTrue, trueValue, falseValue);
            if (result != null) {
                return result;
            } else {
                return super.emitConditionalMove(cmpKind, leftVal, right, condition, unorderedIsTrue, trueValue, falseValue);
            }
        }

        @Override
        public Value emitConstant(LIRKind kind, Constant constant) {
            final int vectorLength = kind.getPlatformKind().getVectorLength();
            // For a scalar kind, where the vector length is 1, the constant is emitted as is.
            if (vectorLength == 1) {
                return super.emitConstant(kind, constant);
            }
            if (constant instanceof SimdConstant) {
                // A SIMD constant passes through unchanged. Its lane count must match the kind,
                // which is checked only when assertions are enabled.
                assert ((SimdConstant) constant).getVectorLength() == vectorLength;
                return super.emitConstant(kind, constant);
            }
            // A scalar constant for a vector kind is broadcast to every lane. For example, the int
            // constant 3 for a four-lane kind becomes the SIMD constant {3, 3, 3, 3}.
            return super.emitConstant(kind, SimdConstant.broadcast(constant, vectorLength));
        }

        @Override
        public Variable emitReverseBytes(Value input) {
            /*
             * Scalar values use the default implementation in the super class, SIMD vectors are
             * handled by the vector arithmetic generator.
             */
            if (((AMD64Kind) input.getPlatformKind()).getVectorLength() == 1) {
                return super.emitReverseBytes(input);
            }
            // The arithmetic generator is the vector one passed at construction, so this cast
            // holds.
            return ((AMD64VectorArithmeticLIRGenerator) getArithmetic()).emitReverseBytes(input);
        }
    }

    /**
     * Node LIR builder that lets GOT calls record an infopoint at the call offset.
     */
    class EnterpriseNodeLIRBuilder extends SubstrateAMD64NodeLIRBuilder {

        EnterpriseNodeLIRBuilder(StructuredGraph graph, LIRGeneratorTool gen, AMD64NodeMatchRules nodeMatchRules) {
            super(EnterpriseAMD64Backend.this, graph, gen, nodeMatchRules);
        }

        /*
         * Calls through the GOT record a GOT call infopoint at the given offset.
         */
        public BiConsumer<CompilationResultBuilder, Integer> getOffsetRecorder(IndirectCallTargetNode callTarget) {
            // Only GOT call targets get a recorder. For any other indirect call this returns null
            // and no GOT infopoint is added.
            if (callTarget instanceof SubstrateGOTCallTargetNode) {
                return (crb, icOffset) -> {
                    // icOffset is the code offset supplied by whoever runs the recorder. The
                    // infopoint is added with null as its second argument and the reason
                    // BYTECODE_POSITION.
                    crb.compilationResult.addInfopoint(new GOTCall(icOffset, null, InfopointReason.BYTECODE_POSITION));
                };
            }
            return null;
        }
    }

    public NodeLIRBuilderTool newNodeLIRBuilder(StructuredGraph graph, LIRGeneratorTool lirGen) {
        // Graph verification runs only with assertions enabled, because the call sits inside the
        // assert.
        assert EnterpriseGraphChecks.forOptions(graph.getOptions()).verify(graph);
        // Match rules are built for each new builder, and they are vector rules under AVX.
        return new EnterpriseNodeLIRBuilder(graph, lirGen, createMatchRules(lirGen));
    }

    /**
     * A single op instance, used only to emit its code and read its condition flag, is shared by
     * every frame context.
     */
    private static final AMD64SafepointCheckOp safepointCheckOp = new AMD64SafepointCheckOp();

    class EnterpriseFrameContext extends SubstrateAMD64FrameContext implements EnterpriseSubstrateFrameContextSupport.SlowPathEmitter {

        /**
         * Labels for the out-of-line stack-overflow and safepoint paths. emitStackCheck and leave
         * jump to them, emitSlowPaths binds them, and resetForEmittingCode clears them.
         */
        private EnterpriseSubstrateFrameContextSupport.SlowPathLabels stackCheckLabels = new EnterpriseSubstrateFrameContextSupport.SlowPathLabels();

        EnterpriseFrameContext(SharedMethod method, CallingConvention callingConvention) {
            super(method, callingConvention);
        }

        protected void makeFrame(CompilationResultBuilder crb, AMD64MacroAssembler masm) {
            // Entry padding, when the method needs it, is emitted before anything else in the
            // prologue.
            if (EnterpriseSubstrateFrameContextSupport.needsEntryPadding(method)) {
                EnterpriseSubstrateFrameContextSupport.emitEntryPadding(crb, paddingSize -> {
                    int wordSize = ConfigurationValues.getTarget().arch.getWordSize();
                    /* Pad to the next word boundary */
                    int paddingWords = paddingSize + (wordSize - paddingSize % wordSize);
                    for (int i = 0; i < paddingWords; i++) {
                        masm.int3();
                    }
                });
            }
            // The indirect-target marker, if the assembler emits one, comes after the padding and
            // before the frame setup.
            masm.maybeEmitIndirectTargetMarker();

            // The stack check both tests for overflow and sets up the frame, so the inherited
            // reservation is emitted only when no check is made.
            if (EnterpriseAMD64Backend.this.frameSupport.emitsStackOverflowCheck(method)) {
                emitStackCheck(crb, masm);
            } else {
                super.reserveStackFrame(crb, masm);
            }
        }

        private void emitStackCheck(CompilationResultBuilder crb, AMD64MacroAssembler masm) {
            // rbx serves as scratch; here it holds the candidate stack pointer, and in the slow
            // paths it holds the jump target.
            Register tailCallScratchRegister = tailCallRegister(crb);
            int paddingSize = EnterpriseSubstrateFrameContextSupport.getEntryPaddingSize(crb);

            /*
             * Compute the target stack pointer, including the stack padding
             */
            int stackBottomOffset = crb.frameMap.totalFrameSize() - crb.target.arch.getReturnAddressSize();
            // The candidate stack pointer is rsp minus the frame size without the return address,
            // which the call has already pushed, and minus the padding. For example, a 48-byte
            // frame with an 8-byte return address and 16 bytes of padding gives rsp - 56.
            masm.leaq(tailCallScratchRegister, new AMD64Address(AMD64.rsp, -(stackBottomOffset + paddingSize)));

            // The candidate is compared with the thread-local stack boundary read through the
            // thread register. The unsigned BelowEqual condition fires when the candidate is at or
            // below the boundary.
            masm.cmpq(tailCallScratchRegister, new AMD64Address(ReservedRegisters.singleton().getThreadRegister(), VMThreadLocalOffsetProvider.getOffset(StackOverflowCheckImpl.stackBoundaryTL)));

            AMD64Assembler.ConditionFlag trap = AMD64Assembler.ConditionFlag.BelowEqual;
            // At image build time the conditional jump is recorded as a direct call to the stack
            // overflow handler. At runtime it jumps to a label whose slow path is emitted after
            // the method body.
            if (SubstrateUtil.HOSTED) {
                /* In hosted code, call the stack overflow handler directly */
                emitConditionalDirectCall(crb, masm, trap, EnterpriseSubstrateFrameContextSupport.getStackOverflowHandler(crb, method));
            } else {
                masm.jcc(trap, stackCheckLabels.stackOverflowLabel());
            }

            // Without padding the checked value is reused: the base pointer may be pushed and rsp
            // is set straight to the candidate. With padding, the inherited reservation sets up
            // the frame instead.
            if (paddingSize == 0) {
                maybePushBasePointer(crb, masm);
                masm.movq(AMD64.rsp, tailCallScratchRegister);
            } else {
                super.reserveStackFrame(crb, masm);
            }
        }

        @Override
        public void leave(CompilationResultBuilder crb) {
            // The safepoint check is emitted after the inherited teardown code.
            super.leave(crb);

            if (EnterpriseAMD64Backend.this.frameSupport.emitsSafepointCheck(method)) {
                final AMD64MacroAssembler masm = (AMD64MacroAssembler) crb.asm;
                // The build fails when the platform lacks callee-saved register support, which the
                // guarantee message ties to keeping a non-object return value.
                VMError.guarantee(CalleeSavedRegisters.supportedByPlatform(), "Non-object return value is preserved via callee saved registers");

                // The op emits the test, and its condition flag tells when the safepoint handler
                // must be reached.
                safepointCheckOp.emitCode(crb, masm);
                AMD64Assembler.ConditionFlag trap = safepointCheckOp.getConditionFlag();

                // As with the stack check, hosted code records the conditional jump as a direct
                // call to the safepoint handler, while runtime code jumps to the slow-path label.
                if (SubstrateUtil.HOSTED) {
                    emitConditionalDirectCall(crb, masm, trap, EnterpriseSubstrateFrameContextSupport.getSafepointHandler(crb, method));
                } else {
                    masm.jcc(trap, stackCheckLabels.safepointLabel());
                }
            }
        }

        @Override
        public void emitSlowPaths(CompilationResultBuilder crb) {
            final AMD64MacroAssembler masm = (AMD64MacroAssembler) crb.asm;

            // Each slow path is emitted only if a jump used its label, so a method with no runtime
            // check gets no extra code.
            if (stackCheckLabels.isStackOverflowLabelUsed()) {
                // Bind the label
                masm.bind(stackCheckLabels.stackOverflowLabel());
                // Binding the label here, past the method body, resolves the earlier forward jump
                // to this tail jump.
                emitTailJump(crb, masm, EnterpriseSubstrateFrameContextSupport.getStackOverflowHandler(crb, method));
            }

            if (stackCheckLabels.isSafepointLabelUsed()) {
                // Bind the label
                masm.bind(stackCheckLabels.safepointLabel());
                emitTailJump(crb, masm, EnterpriseSubstrateFrameContextSupport.getSafepointHandler(crb, method));
            }
        }

        private void emitTailJump(CompilationResultBuilder crb, AMD64MacroAssembler masm, ResolvedJavaMethod target) {
            // Only runtime code reaches here, because hosted checks use direct calls instead of
            // slow-path labels.
            assert !SubstrateUtil.HOSTED;

            Register tailCallScratchRegister = tailCallRegister(crb);

            // The tail jump is emitted via a register
            int startPos = masm.position();
            // The handler address is moved into the scratch register and jumped through. The whole
            // move-and-jump span is recorded as an indirect call to the target.
            masm.movq(tailCallScratchRegister, EnterpriseSubstrateFrameContextSupport.getTailJumpTarget(target));
            masm.jmp(tailCallScratchRegister);
            int endPos = masm.position();
            crb.recordIndirectCall(startPos, endPos, target, null);
        }

        private Register tailCallRegister(CompilationResultBuilder crb) {
            // This requires that the method has no callee-saved registers, that no argument is
            // passed in rbx and that rbx is not callee saved. All three are checked only when
            // assertions are enabled.
            assert !method.hasCalleeSavedRegisters() : "The tail call scratch register is not compatible with callee-saved registers";

            Register scratch = AMD64.rbx;

            // Assert that `scratch` has not been assigned to an argument in the existing calling
            // convention.
            assert !Arrays.stream(callingConvention.getArguments())
                            .filter(ValueUtil::isRegister)
                            .map(ValueUtil::asRegister)
                            .anyMatch(register -> scratch.equals(register)) : "tail call scratch register must not be an argument";

            // Assert that `scratch` is not callee saved.
            assert !crb.frameMap.getRegisterConfig().getCalleeSaveRegisters().asList().contains(scratch) : "tail call scratch register must not be callee saved";
            return scratch;
        }
    }

    /**
     * Emits a conditional jump without a label and records its span as a direct call to
     * callTarget, so the call record, not a label, supplies the jump target. Hosted stack and
     * safepoint checks use this.
     */
    static void emitConditionalDirectCall(CompilationResultBuilder crb, AMD64MacroAssembler masm, AMD64Assembler.ConditionFlag trap, ResolvedJavaMethod callTarget) {
        int startPos = masm.position();
        masm.jcc(trap);
        int endPos = masm.position();
        crb.recordDirectCall(startPos, endPos, callTarget, null);
    }

    @Override
    protected FrameContext createFrameContext(SharedMethod method, Deoptimizer.StubType type, CallingConvention callingConvention) {
        // When the interpreter is enabled, its enter and leave stubs get their own frame contexts
        // before any other check is made.
        if (InterpreterSupport.isEnabled()) {
            if (type == Deoptimizer.StubType.InterpreterEnterStub) {
                return new AMD64InterpreterStubs.InterpreterEnterStubContext(method, callingConvention);
            }
            if (type == Deoptimizer.StubType.InterpreterLeaveStub) {
                return new AMD64InterpreterStubs.InterpreterLeaveStubContext(method, callingConvention);
            }
        }

        // Any method that needs a custom frame context or entry padding gets
        // EnterpriseFrameContext; all other methods use the inherited context.
        return frameSupport.usesCustomFrameContext(method) || EnterpriseSubstrateFrameContextSupport.needsEntryPadding(method) ? new EnterpriseFrameContext(method, callingConvention)
                        : super.createFrameContext(method, type, callingConvention);
    }

    /**
     * Both queries delegate to frameSupport, the same object the frame context consults, so their
     * answers match the emitted code.
     */
    public boolean stackOverflowCheckedInPrologue(SharedMethod method) {
        return frameSupport.stackOverflowCheckedInPrologue(method);
    }

    public boolean safepointCheckedInEpilogue(SharedMethod method) {
        return frameSupport.safepointCheckedInEpilogue(method);
    }

    @Override
    public void emitCode(CompilationResultBuilder crb, ResolvedJavaMethod installedCodeOwner, EntryPointDecorator entryPointDecorator) {
        super.emitCode(crb, installedCodeOwner, entryPointDecorator);
        // Slow paths are emitted after all inherited code, so their labels are bound past the
        // method body. Only frame contexts that implement SlowPathEmitter take part.
        if (crb.frameContext instanceof EnterpriseSubstrateFrameContextSupport.SlowPathEmitter) {
            ((EnterpriseSubstrateFrameContextSupport.SlowPathEmitter) crb.frameContext).emitSlowPaths(crb);
        }
    }

    @Override
    protected void resetForEmittingCode(CompilationResultBuilder crb) {
        super.resetForEmittingCode(crb);
        // Without this, labels bound in an earlier emission would be reused when the code is
        // emitted again.
        if (crb.frameContext instanceof EnterpriseFrameContext) {
            /*
             * Reset the slow path labels.
             */
            ((EnterpriseFrameContext) crb.frameContext).stackCheckLabels.clear();
        }
    }

    @Override
    public LIRGenerationResult newLIRGenerationResult(CompilationIdentifier compilationId, LIR lir, RegisterAllocationConfig registerAllocationConfig, StructuredGraph graph, Object stub) {
        LIRGenerationResult genRes = super.newLIRGenerationResult(compilationId, lir, registerAllocationConfig, graph, stub);
        SharedMethod method = (SharedMethod) graph.method();

        FrameMap frameMap = ((FrameMapBuilderTool) genRes.getFrameMapBuilder()).getFrameMap();

        // Interpreter enter and leave stubs each get an outgoing area of a stub-specific size,
        // reserved in the frame map when the generation result is created. Other methods keep the
        // inherited reservation.
        Deoptimizer.StubType stubType = method.getDeoptStubType();
        if (stubType == Deoptimizer.StubType.InterpreterEnterStub) {
            frameMap.reserveOutgoing(AMD64InterpreterStubs.enterStubOutgoingSize());
        } else if (stubType == Deoptimizer.StubType.InterpreterLeaveStub) {
            frameMap.reserveOutgoing(AMD64InterpreterStubs.leaveStubOutgoingSize());
        }

        return genRes;
    }
}
