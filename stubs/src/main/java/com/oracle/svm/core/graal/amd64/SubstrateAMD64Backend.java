// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.graal.amd64;

import jdk.graal.compiler.core.amd64.AMD64ArithmeticLIRGenerator;
import jdk.graal.compiler.core.amd64.AMD64NodeMatchRules;
import jdk.graal.compiler.core.common.spi.LIRKindTool;
import jdk.graal.compiler.lir.gen.MoveFactory;

import jdk.graal.compiler.phases.util.Providers;

import jdk.graal.compiler.code.CompilationResult;
import jdk.graal.compiler.lir.asm.CompilationResultBuilder;
import jdk.graal.compiler.lir.asm.CompilationResultBuilderFactory;
import jdk.graal.compiler.lir.asm.EntryPointDecorator;
import jdk.graal.compiler.lir.framemap.FrameMap;
import jdk.graal.compiler.lir.gen.LIRGenerationResult;
import jdk.graal.compiler.lir.gen.LIRGeneratorTool;
import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.nodes.spi.NodeLIRBuilderTool;

public class SubstrateAMD64Backend {
    public SubstrateAMD64Backend(Providers arg0) {
    }


    public CompilationResultBuilder newCompilationResultBuilder(LIRGenerationResult lirGenRes, FrameMap frameMap, CompilationResult compilationResult, CompilationResultBuilderFactory factory, EntryPointDecorator entryPointDecorator) {
        return null;
    }

    public LIRGeneratorTool newLIRGenerator(LIRGenerationResult lirGenRes) {
        return null;
    }

    public NodeLIRBuilderTool newNodeLIRBuilder(StructuredGraph graph, LIRGeneratorTool lirGen) {
        return null;
    }

    /** The offset of an image heap object from the heap base; known only once the heap is laid out. */
    public static int addressDisplacement(com.oracle.svm.core.meta.SubstrateObjectConstant constant, jdk.vm.ci.meta.ConstantReflectionProvider constantReflection) {
        throw new UnsupportedOperationException("image heap offsets exist only once the image heap is laid out");
    }

    /** What marks a displacement as the offset of the object, to be patched with its final place. */
    public static Object addressDisplacementAnnotation(com.oracle.svm.core.meta.SubstrateObjectConstant constant) {
        return constant;
    }

    public static class SubstrateAMD64NodeLIRBuilder {
        public SubstrateAMD64NodeLIRBuilder() {
        }

        public SubstrateAMD64NodeLIRBuilder(Object arg0, StructuredGraph arg1, LIRGeneratorTool arg2, AMD64NodeMatchRules arg3) {
        }

    }

    public static class SubstrateAMD64VectorLIRGenerator {
        public SubstrateAMD64VectorLIRGenerator() {
        }

        public SubstrateAMD64VectorLIRGenerator(Object arg0, LIRKindTool arg1, AMD64ArithmeticLIRGenerator arg2, MoveFactory arg3, Providers arg4, LIRGenerationResult arg5) {
        }

    }
}
