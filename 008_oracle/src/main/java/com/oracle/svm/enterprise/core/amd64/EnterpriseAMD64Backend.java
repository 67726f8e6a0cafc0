/*
 * Supplies the AMD64 backend for Substrate compilation. When the target CPU has AVX, it picks
 * vector-aware arithmetic generation, moves, match rules and LIR generation, and otherwise uses
 * the scalar parent versions. Its move factory and LIR kind tool adjust how compressed references
 * and image heap constants are handled. The FrameCheckPolicy in compilerFeatures decides, per
 * method, whether a custom frame context emits a stack overflow check in the prologue and a
 * safepoint check in the epilogue as conditional jumps. At run time those jumps go to local
 * labels, and emitCode appends the matching tail-call stubs after the method body.
 */
package com.oracle.svm.enterprise.core.amd64;

import com.oracle.graal.compiler.enterprise.GraphVerification;
import com.oracle.graal.compiler.enterprise.amd64.VectorOperationEmitter;
import com.oracle.graal.compiler.enterprise.phases.constantblinding.ConstantBlindingUtil;
import com.oracle.graal.vector.lir.amd64.VectorArithmeticLIRGenerator;
import com.oracle.graal.vector.lir.amd64.VectorLIRKindTool;
import com.oracle.graal.vector.lir.amd64.VectorMatchRules;
import com.oracle.graal.vector.lir.amd64.VectorMoveFactory;
import com.oracle.graal.vector.nodes.simd.VectorConstant;
import com.oracle.svm.core.CalleeSavedRegisters;
import com.oracle.svm.core.ReservedRegisters;
import com.oracle.svm.core.SubstrateUtil;
import com.oracle.svm.core.config.ConfigurationValues;
import com.oracle.svm.core.graal.amd64.AMD64SafepointCheckOp;
import com.oracle.svm.core.graal.amd64.SubstrateAMD64Backend;
import com.oracle.svm.core.graal.meta.SharedConstantReflectionProvider;
import com.oracle.svm.core.graal.snippets.StackOverflowCheckImpl;
import com.oracle.svm.core.meta.CompressedNullConstant;
import com.oracle.svm.core.meta.SharedMethod;
import com.oracle.svm.core.threadlocal.VMThreadLocalInfos;
import com.oracle.svm.core.util.VMError;
import com.oracle.svm.enterprise.core.EnterpriseOptions;
import com.oracle.svm.enterprise.core.FrameCheckPolicy;
import com.oracle.svm.enterprise.core.LirEmitter;

import java.util.Arrays;

import jdk.vm.ci.amd64.AMD64;
import jdk.vm.ci.amd64.AMD64Kind;
import jdk.vm.ci.code.CallingConvention;
import jdk.vm.ci.code.Register;
import jdk.vm.ci.code.RegisterValue;
import jdk.vm.ci.code.ValueUtil;
import jdk.vm.ci.meta.AllocatableValue;
import jdk.vm.ci.meta.Constant;
import jdk.vm.ci.meta.PlatformKind;
import jdk.vm.ci.meta.ResolvedJavaMethod;
import jdk.vm.ci.meta.Value;

import jdk.graal.compiler.asm.amd64.AMD64Address;
import jdk.graal.compiler.asm.amd64.AMD64Assembler;
import jdk.graal.compiler.asm.amd64.AMD64BaseAssembler;
import jdk.graal.compiler.asm.amd64.AMD64MacroAssembler;
import jdk.graal.compiler.asm.amd64.AVXKind;
import jdk.graal.compiler.code.CompilationResult;
import jdk.graal.compiler.core.amd64.AMD64ArithmeticLIRGenerator;
import jdk.graal.compiler.core.amd64.AMD64MoveFactoryBase;
import jdk.graal.compiler.core.amd64.AMD64NodeMatchRules;
import jdk.graal.compiler.core.common.LIRKind;
import jdk.graal.compiler.core.common.calc.Condition;
import jdk.graal.compiler.core.common.spi.LIRKindTool;
import jdk.graal.compiler.core.common.type.CompressibleConstant;
import jdk.graal.compiler.lir.Variable;
import jdk.graal.compiler.lir.amd64.AMD64LIRInstruction;
import jdk.graal.compiler.lir.amd64.vector.AMD64VectorShuffle;
import jdk.graal.compiler.lir.asm.CompilationResultBuilder;
import jdk.graal.compiler.lir.asm.CompilationResultBuilderFactory;
import jdk.graal.compiler.lir.asm.EntryPointDecorator;
import jdk.graal.compiler.lir.asm.FrameContext;
import jdk.graal.compiler.lir.framemap.FrameMap;
import jdk.graal.compiler.lir.gen.LIRGenerationResult;
import jdk.graal.compiler.lir.gen.LIRGeneratorTool;
import jdk.graal.compiler.lir.gen.MoveFactory;
import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.nodes.spi.NodeLIRBuilderTool;
import jdk.graal.compiler.phases.util.Providers;

public class EnterpriseAMD64Backend extends SubstrateAMD64Backend {
    /**
     * This single policy instance answers every per-method question about frame checks: whether a
     * custom frame context is needed, and whether stack overflow and safepoint checks are placed
     * in the prologue and epilogue.
     */
    FrameCheckPolicy compilerFeatures = new FrameCheckPolicy(false);

    public EnterpriseAMD64Backend(Providers providers) {
        super(providers);
    }

    /**
     * Reads the AVX flag from the configured target. Every AVX-dependent choice in this class goes
     * through this method, so the casts in newLIRGenerator and VectorLIRGenerator stay consistent
     * with the generator actually created.
     */
    private static boolean hasAvx() {
        return ((AMD64) ConfigurationValues.getTarget().arch).getFeatures().contains(AMD64.CPUFeature.AVX);
    }

    @Override
    protected AMD64ArithmeticLIRGenerator createArithmeticLIRGen(RegisterValue nullRegisterValue) {
        if (hasAvx()) {
            return new VectorArithmeticLIRGenerator(nullRegisterValue, null);
        } else {
            return super.createArithmeticLIRGen(nullRegisterValue);
        }
    }

    @Override
    public CompilationResultBuilder newCompilationResultBuilder(LIRGenerationResult lirGenRes, FrameMap frameMap, CompilationResult compilationResult,
                    CompilationResultBuilderFactory factory) {
        CompilationResultBuilder builder = super.newCompilationResultBuilder(lirGenRes, frameMap, compilationResult, factory);
        // When constant blinding is enabled, the assembler is told to encode every nonzero
        // displacement in 4 bytes.
        if (ConstantBlindingUtil.isEnabled(lirGenRes.getLIR().getOptions())) {
            ((AMD64BaseAssembler) builder.asm).setForce4ByteNonZeroDisplacements(true);
        }
        return builder;
    }

    protected class EnterpriseMoveFactory extends SubstrateAMD64MoveFactory {

        EnterpriseMoveFactory(MoveFactory.BackupSlotProvider backupSlotProvider, SharedMethod method, LIRKindTool lirKindTool) {
            super(backupSlotProvider, method, lirKindTool);
        }

        @Override
        public boolean canInlineConstant(Constant constant) {
            if (EnterpriseOptions.useCompressedReferences()) {
                if (CompressedNullConstant.COMPRESSED_NULL.equals(constant)) {
                    return true;
                } else if (constant instanceof CompressibleConstant) {
                    return ((CompressibleConstant) constant).isCompressed();
                }
            }
            return super.canInlineConstant(constant);
        }

        @Override
        protected AMD64LIRInstruction loadObjectConstant(AllocatableValue dst, CompressibleConstant constant) {
            // An uncompressed constant that passes the same test the address phase uses is loaded
            // by ImageHeapConstantLoadOp. Compressed or rejected constants use the parent's load.
            SharedConstantReflectionProvider constantReflection = (SharedConstantReflectionProvider) EnterpriseAMD64Backend.this.getProviders().getConstantReflection();
            if (!constant.isCompressed() && AMD64ImageHeapAddressOptimizationPhase.isInlinableConstant(constant, constantReflection)) {
                return new ImageHeapConstantLoadOp(dst, constant);
            }
            return super.loadObjectConstant(dst, constant);
        }
    }

    @Override
    protected AMD64MoveFactoryBase createMoveFactory(LIRGenerationResult res, MoveFactory.BackupSlotProvider backupSlotProvider) {
        // The cast requires the generation result to be a SubstrateLIRGenerationResult, which
        // supplies the method being compiled.
        SharedMethod method = ((SubstrateLIRGenerationResult) res).getMethod();
        AMD64MoveFactoryBase factory = new EnterpriseMoveFactory(backupSlotProvider, method, createLirKindTool());
        if (hasAvx()) {
            /* Wrap the scalar move factory so that vector moves are handled as well. */
            factory = new VectorMoveFactory(factory, backupSlotProvider);
        }
        return factory;
    }

    @Override
    protected AMD64NodeMatchRules createMatchRules(LIRGeneratorTool lirGen) {
        if (hasAvx()) {
            return new VectorMatchRules(lirGen);
        } else {
            return super.createMatchRules(lirGen);
        }
    }

    protected static final class EnterpriseLIRKindTool extends SubstrateAMD64LIRKindTool implements VectorLIRKindTool {

        @Override
        public LIRKind getNarrowOopKind() {
            // The narrow oop kind is 32 bits (DWORD) with compressed references and a full 64-bit
            // QWORD otherwise.
            AMD64Kind kind = EnterpriseOptions.useCompressedReferences() ? AMD64Kind.DWORD : AMD64Kind.QWORD;
            return LIRKind.compressedReference(kind);
        }
    }

    protected LIRKindTool createLirKindTool() {
        return new EnterpriseLIRKindTool();
    }

    protected class EnterpriseLIRGenerator extends SubstrateAMD64LIRGenerator implements VectorOperationEmitter, LirEmitter {

        public EnterpriseLIRGenerator(LIRKindTool lirKindTool, AMD64ArithmeticLIRGenerator arithmeticLIRGen, MoveFactory moveFactory, Providers providers, LIRGenerationResult lirGenRes) {
            super(EnterpriseAMD64Backend.this, lirKindTool, arithmeticLIRGen, moveFactory, providers, lirGenRes);
        }

        @Override
        public void emitFeatureOp(boolean unordered, int numElements, Value left, Value right, Value target, Enum<?> feature) {
            // The feature must be an AMD64.CPUFeature, or the cast throws. The compare instruction
            // built by VectorCompareEmitter is appended to the current block.
            this.append(VectorCompareEmitter.create(unordered, numElements, this, left, right, target, (AMD64.CPUFeature) feature));
        }

    }

    /**
     * LIR generator used when AVX is available. Conditional moves are first offered to the vector
     * arithmetic generator, vector constants are emitted with the length of their kind, and byte
     * reversal of vectors is done with a byte shuffle.
     */
    protected final class VectorLIRGenerator extends EnterpriseLIRGenerator {
        public VectorLIRGenerator(LIRKindTool lirKindTool, VectorArithmeticLIRGenerator arithmeticLIRGen, MoveFactory moveFactory, Providers providers, LIRGenerationResult lirGenRes) {
            super(lirKindTool, arithmeticLIRGen, moveFactory, providers, lirGenRes);
        }

        @Override
        public Variable emitIntegerTestMove(Value left, Value right, Value trueValue, Value falseValue) {
            // The vector generator returns null when it does not handle the operand kinds, and
            // only then is the scalar version used.
            Variable result = ((VectorArithmeticLIRGenerator) this.arithmeticLIRGen).emitVectorIntegerTestMove(left, right, trueValue, falseValue);
            if (result != null) {
                return result;
            } else {
                return super.emitIntegerTestMove(left, right, trueValue, falseValue);
            }
        }

        @Override
        public Variable emitConditionalMove(PlatformKind cmpKind, Value left, Value right, Condition cond, boolean unorderedIsTrue, Value trueValue, Value falseValue) {
            // Like emitIntegerTestMove: the vector attempt comes first, and a null result falls
            // back to the parent.
            Variable result = ((VectorArithmeticLIRGenerator) this.arithmeticLIRGen).emitVectorConditionalMove(cmpKind, left, right, cond, unorderedIsTrue, trueValue, falseValue);
            if (result != null) {
                return result;
            } else {
                return super.emitConditionalMove(cmpKind, left, right, cond, unorderedIsTrue, trueValue, falseValue);
            }
        }

        @Override
        public Value emitConstant(LIRKind kind, Constant constant) {
            // A scalar kind (length 1) is passed through unchanged. A vector constant must already
            // have the kind's length. A scalar constant for a vector kind is broadcast, so 7 for a
            // four-lane kind becomes a four-element VectorConstant of 7s.
            int vectorLength = kind.getPlatformKind().getVectorLength();
            if (vectorLength == 1) {
                return super.emitConstant(kind, constant);
            }
            if (constant instanceof VectorConstant) {
                assert ((VectorConstant) constant).getLength() == vectorLength;
                return super.emitConstant(kind, constant);
            }
            return super.emitConstant(kind, VectorConstant.broadcast(constant, vectorLength));
        }

        @Override
        public Variable emitReverseBytes(Value input) {
            AMD64Kind kind = (AMD64Kind) input.getPlatformKind();
            int vectorLength = kind.getVectorLength();
            if (vectorLength == 1) {
                return super.emitReverseBytes(input);
            }

            // For a vector of four 32-bit ints, sizeInBytes is 4 and destinationSizeInBytes is 16.
            // The shuffle mask is built from these two sizes and sized to the AVX register that
            // holds the input.
            int sizeInBytes = kind.getScalar().getSizeInBytes();
            int destinationSizeInBytes = kind.getSizeInBytes();

            int registerSize = AVXKind.getRegisterSize((AMD64Kind) input.getPlatformKind()).getBytes();
            byte[] mask = VectorArithmeticLIRGenerator.toShuffleMask(VectorArithmeticLIRGenerator.reverseBytesShuffle(sizeInBytes, destinationSizeInBytes), registerSize);

            // The result gets the same LIR kind as the input, because reversing bytes keeps the
            // type.
            Variable result = newVariable(LIRKind.combine(input));
            this.append(new AMD64VectorShuffle.ConstShuffleBytesOp(asAllocatable(result), asAllocatable(input), mask));
            return result;
        }
    }

    public LIRGeneratorTool newLIRGenerator(LIRGenerationResult lirGenRes) {
        // The heap base register is passed as the null register value only with linear pointer
        // compression, and null is passed otherwise.
        RegisterValue nullRegisterValue = useLinearPointerCompression() ? ReservedRegisters.singleton().getHeapBaseRegister().asValue() : null;
        AMD64MoveFactoryBase moveFactory = createMoveFactory(lirGenRes, new MoveFactory.BackupSlotProvider(lirGenRes.getFrameMapBuilder()));

        // On AVX, createArithmeticLIRGen returns a VectorArithmeticLIRGenerator, which makes the
        // cast hold. A fresh LIR kind tool is created for each generator.
        if (hasAvx()) {
            VectorArithmeticLIRGenerator arithmeticLIRGen = (VectorArithmeticLIRGenerator) this.createArithmeticLIRGen(nullRegisterValue);
            return new VectorLIRGenerator(createLirKindTool(), arithmeticLIRGen, moveFactory, getProviders(), lirGenRes);
        } else {
            AMD64ArithmeticLIRGenerator arithmeticLIRGen = super.createArithmeticLIRGen(nullRegisterValue);
            return new EnterpriseLIRGenerator(createLirKindTool(), arithmeticLIRGen, moveFactory, getProviders(), lirGenRes);
        }
    }

    @Override
    public NodeLIRBuilderTool newNodeLIRBuilder(StructuredGraph graph, LIRGeneratorTool lirGen) {
        // The graph verifier runs only when assertions are enabled, because it sits inside an
        // assert.
        assert GraphVerification.verifierFor(graph.getOptions()).verify(graph);
        return super.newNodeLIRBuilder(graph, lirGen);
    }

    /**
     * One shared instance emits the epilogue safepoint test for every frame context.
     */
    private static final AMD64SafepointCheckOp safepointCheckOp = new AMD64SafepointCheckOp();

    class EnterpriseFrameContext extends SubstrateAMD64FrameContext implements FrameCheckPolicy.FrameContextHooks {

        /**
         * These are per-method labels for the runtime stubs, and each stub is emitted only if its
         * label was jumped to.
         */
        private FrameCheckPolicy.FrameLabels tailCallLabels = new FrameCheckPolicy.FrameLabels();

        EnterpriseFrameContext(SharedMethod method, CallingConvention callingConvention) {
            super(method, callingConvention);
        }

        @Override
        protected void makeFrame(CompilationResultBuilder crb, AMD64MacroAssembler asm) {
            // When the policy asks for a tail-call stack check, emitStackCheckBranch replaces the
            // default frame setup. It still delegates to it when extra shadow space is needed.
            if (compilerFeatures.useTailCallStackCheck(method)) {
                emitStackCheckBranch(crb, asm);
            } else {
                super.makeFrame(crb, asm);
            }
        }

        /**
         * Computes the future stack pointer into the scratch register and compares it with the
         * thread-local stack boundary, read through the thread register. If it is at or below the
         * boundary, control jumps to stack overflow handling: directly to the target method during
         * image build, or to a local stub label at run time.
         */
        private void emitStackCheckBranch(CompilationResultBuilder crb, AMD64MacroAssembler asm) {
            Register scratch = tailCallScratchRegister(crb);
            int shadowStackTailCallSize = FrameCheckPolicy.getShadowStackTailCallSize(crb);

            /* Compare the future stack pointer against the thread's stack boundary. */
            int frameSize = crb.frameMap.totalFrameSize() - crb.target.arch.getReturnAddressSize();
            asm.leaq(scratch, new AMD64Address(AMD64.rsp, -(frameSize + shadowStackTailCallSize)));
            asm.cmpq(scratch,
                            new AMD64Address(ReservedRegisters.singleton().getThreadRegister(), VMThreadLocalInfos.getOffset(StackOverflowCheckImpl.stackBoundaryTL)));
            // This is an unsigned below-or-equal test, so reaching exactly the boundary also
            // counts as overflow.
            AMD64Assembler.ConditionFlag cc = AMD64Assembler.ConditionFlag.BelowEqual;
            if (SubstrateUtil.HOSTED) {
                emitDirectCallJump(crb, asm, cc, FrameCheckPolicy.stackOverflowTarget(crb, method));
            } else {
                asm.jcc(cc, tailCallLabels.stackOverflowLabel());
            }
            // Only without shadow space does the scratch register hold exactly rsp - frameSize,
            // the new stack pointer. With shadow space it is lower than that, so the parent builds
            // the frame instead.
            if (shadowStackTailCallSize == 0) {
                /* The stack pointer was already computed into the scratch register. */
                maybePushBasePointer(crb, asm);
                asm.movq(AMD64.rsp, scratch);
            } else {
                super.makeFrame(crb, asm);
            }
        }

        @Override
        public void leave(CompilationResultBuilder crb) {
            // The check is emitted after the parent has torn down the frame. The guarantee stops
            // the build on platforms without callee-saved register support.
            super.leave(crb);
            if (compilerFeatures.useTailCallSafepointCheck(method)) {
                AMD64MacroAssembler asm = (AMD64MacroAssembler) crb.asm;
                VMError.guarantee(CalleeSavedRegisters.supportedByPlatform(), "Non-object return value is preserved via callee saved registers");
                safepointCheckOp.emitCode(crb, asm);
                AMD64Assembler.ConditionFlag cc = safepointCheckOp.getConditionFlag();
                if (SubstrateUtil.HOSTED) {
                    emitDirectCallJump(crb, asm, cc, FrameCheckPolicy.safepointTarget(crb, method));
                } else {
                    asm.jcc(cc, tailCallLabels.safepointLabel());
                }
            }
        }

        @Override
        public void emitTailCallStubs(CompilationResultBuilder crb) {
            AMD64MacroAssembler asm = (AMD64MacroAssembler) crb.asm;
            if (tailCallLabels.stackOverflowLabelUsed()) {
                asm.bind(tailCallLabels.stackOverflowLabel());
                emitTailCallJump(crb, asm, FrameCheckPolicy.stackOverflowTarget(crb, method));
            }

            if (tailCallLabels.safepointLabelUsed()) {
                asm.bind(tailCallLabels.safepointLabel());
                emitTailCallJump(crb, asm, FrameCheckPolicy.safepointTarget(crb, method));
            }
        }

        /**
         * Runtime-only. It loads the target address into the scratch register, jumps through it,
         * and records the whole move-and-jump range as an indirect call to the target method.
         */
        private void emitTailCallJump(CompilationResultBuilder crb, AMD64MacroAssembler asm, ResolvedJavaMethod hosted) {
            assert !SubstrateUtil.HOSTED;

            Register tailCallTarget = tailCallScratchRegister(crb);

            int start = asm.position();
            asm.movq(tailCallTarget, FrameCheckPolicy.targetAddress(hosted));
            asm.jmp(tailCallTarget);
            crb.recordIndirectCall(start, asm.position(), hosted, null);
        }

        private Register tailCallScratchRegister(CompilationResultBuilder crb) {
            // rbx is used as scratch, and the asserts check that it holds no argument, is not
            // callee saved, and that the method has no callee-saved registers. Clobbering it in
            // the prologue or epilogue therefore cannot destroy a live value.
            assert !method.hasCalleeSavedRegisters() : "The tail call scratch register is not compatible with callee-saved registers";

            Register tailCallScratch = AMD64.rbx;
            assert !Arrays.stream(callingConvention.getArguments()).filter(ValueUtil::isRegister).map(ValueUtil::asRegister).anyMatch(tailCallScratch::equals) : //
            "tail call scratch register must not be an argument";
            assert !crb.frameMap.getRegisterConfig().getCalleeSaveRegisters().asList().contains(tailCallScratch) : "tail call scratch register must not be callee saved";
            return tailCallScratch;
        }
    }

    /**
     * Used during image build. The conditional jump carries no label; instead its range is
     * recorded as a direct call, so the jump's destination is the given method.
     */
    static void emitDirectCallJump(CompilationResultBuilder crb, AMD64MacroAssembler asm, AMD64Assembler.ConditionFlag cc, ResolvedJavaMethod hosted) {
        int start = asm.position();
        asm.jcc(cc);
        crb.recordDirectCall(start, asm.position(), hosted, null);
    }

    @Override
    protected FrameContext createFrameContext(SharedMethod method, CallingConvention callingConvention) {
        // The enterprise frame context is used only for methods the policy marks, and other
        // methods get the parent's context.
        if (compilerFeatures.needsCustomFrameContext(method)) {
            return new EnterpriseAMD64Backend.EnterpriseFrameContext(method, callingConvention);
        } else {
            return super.createFrameContext(method, callingConvention);
        }
    }

    @Override
    public boolean stackOverflowCheckedInPrologue(SharedMethod method) {
        return compilerFeatures.stackOverflowCheckedInPrologue(method);
    }

    @Override
    public boolean safepointCheckedInEpilogue(SharedMethod method) {
        return compilerFeatures.safepointCheckedInEpilogue(method);
    }

    @Override
    public void emitCode(CompilationResultBuilder crb, ResolvedJavaMethod installedCodeOwner, EntryPointDecorator entryPointDecorator) {
        super.emitCode(crb, installedCodeOwner, entryPointDecorator);
        // Stubs exist only for frame contexts that implement the hooks. They are emitted after the
        // parent's code so that they follow the method body and their labels are bound after every
        // jump to them.
        if (crb.frameContext instanceof FrameCheckPolicy.FrameContextHooks) {
            FrameCheckPolicy.FrameContextHooks.class.cast(crb.frameContext).emitTailCallStubs(crb);
        }
    }
}
