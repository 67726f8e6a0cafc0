// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.graal.aarch64;

import jdk.graal.compiler.core.common.spi.LIRKindTool;
import jdk.graal.compiler.lir.gen.MoveFactory;

import com.oracle.svm.core.graal.code.SubstrateBackend;

import com.oracle.svm.core.deopt.Deoptimizer;
import com.oracle.svm.core.meta.SharedMethod;
import jdk.graal.compiler.asm.aarch64.AArch64MacroAssembler;
import jdk.graal.compiler.core.aarch64.AArch64LIRKindTool;
import jdk.graal.compiler.core.aarch64.AArch64MoveFactory;
import jdk.graal.compiler.lir.asm.CompilationResultBuilder;
import jdk.graal.compiler.lir.asm.FrameContext;
import jdk.graal.compiler.lir.gen.LIRGenerationResult;
import jdk.graal.compiler.lir.gen.LIRGeneratorTool;
import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.nodes.spi.NodeLIRBuilderTool;
import jdk.vm.ci.code.CallingConvention;
import jdk.graal.compiler.core.aarch64.AArch64ArithmeticLIRGenerator;
import jdk.graal.compiler.core.aarch64.AArch64NodeMatchRules;
import jdk.graal.compiler.lir.asm.EntryPointDecorator;
import jdk.graal.compiler.phases.util.Providers;
import jdk.vm.ci.meta.AllocatableValue;
import jdk.vm.ci.meta.ResolvedJavaMethod;

public class SubstrateAArch64Backend extends SubstrateBackend {
    public SubstrateAArch64Backend(Providers providers) {
        super(providers);
    }

    public static class SubstrateAArch64FrameContext {

        protected void makeFrame(CompilationResultBuilder crb, AArch64MacroAssembler masm, int totalFrameSize, int frameSize) {
        }

        public void leave(CompilationResultBuilder crb) {
        }

        public void emitTailCallTrampolines(CompilationResultBuilder crb) {
        }
        public SubstrateAArch64FrameContext(SharedMethod arg0) { }
    }

    public static class SubstrateLIRGenerationResult {
    }

    protected AArch64MoveFactory createMoveFactory(LIRGenerationResult lirGenRes) {
        return null;
    }

    protected AArch64LIRKindTool createLirKindTool() {
        return null;
    }

    public LIRGeneratorTool newLIRGenerator(LIRGenerationResult lirGenRes) {
        return null;
    }

    public NodeLIRBuilderTool newNodeLIRBuilder(StructuredGraph graph, LIRGeneratorTool lirGen) {
        return null;
    }

    protected FrameContext createFrameContext(SharedMethod method, Deoptimizer.StubType stubType, CallingConvention callingConvention) {
        return null;
    }

    public boolean stackOverflowCheckedInPrologue(SharedMethod method) {
        return false;
    }

    public boolean safepointCheckedInEpilogue(SharedMethod method) {
        return false;
    }

    protected void finalizeCode(CompilationResultBuilder crb) {
    }
    protected AArch64ArithmeticLIRGenerator createArithmeticLIRGen(AllocatableValue nullRegisterValue) { return null; }
    protected AArch64NodeMatchRules createMatchRules(LIRGeneratorTool gen) { return null; }
    public boolean useLinearPointerCompression() { return false; }


    public static class SubstrateAArch64LIRKindTool {
    }

    public static class SubstrateAArch64MoveFactory {
        public SubstrateAArch64MoveFactory() {
        }

        public SubstrateAArch64MoveFactory(SharedMethod arg0, LIRKindTool arg1) {
        }

    }

    public static class SubstrateAArch64NodeLIRBuilder {
        public SubstrateAArch64NodeLIRBuilder() {
        }

        public SubstrateAArch64NodeLIRBuilder(Object arg0, StructuredGraph arg1, LIRGeneratorTool arg2, AArch64NodeMatchRules arg3) {
        }

    }

    public static class SubstrateAArch64VectorLIRGenerator {
        public SubstrateAArch64VectorLIRGenerator() {
        }

        public SubstrateAArch64VectorLIRGenerator(Object arg0, LIRKindTool arg1, AArch64ArithmeticLIRGenerator arg2, MoveFactory arg3, Providers arg4, LIRGenerationResult arg5) {
        }

    }
}
