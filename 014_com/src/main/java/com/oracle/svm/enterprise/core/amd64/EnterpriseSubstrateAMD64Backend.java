/*
 * Customizes AMD64 Substrate code generation with three additions: raw memory copy emission, GOT
 * call infopoints, and forced four-byte non-zero displacements under constant blinding.
 * newLIRGenerator builds a move factory and an arithmetic generator, using the vector variant on
 * vectorization targets, and wraps both in the inner LIR generator. newNodeLIRBuilder creates
 * match rules from that generator and wraps them in the inner node builder, which adds the GOT
 * offset recorder. newCompilationResultBuilder adjusts the assembler of the builder that the
 * superclass returns.
 */
package com.oracle.svm.enterprise.core.amd64;

import com.oracle.svm.core.ReservedRegisters;
import com.oracle.svm.core.graal.amd64.SubstrateAMD64Backend;
import com.oracle.svm.core.pltgot.GOTCall;
import com.oracle.svm.enterprise.core.EnterpriseSubstrateLIRGeneratorTool;
import com.oracle.svm.graal.pltgot.SubstrateGOTCallTargetNode;
import com.oracle.svm.shared.util.SubstrateUtil;

import java.util.function.BiConsumer;

import jdk.graal.compiler.asm.amd64.AMD64BaseAssembler;
import jdk.graal.compiler.code.CompilationResult;
import jdk.graal.compiler.core.amd64.AMD64ArithmeticLIRGenerator;
import jdk.graal.compiler.core.amd64.AMD64MoveFactoryBase;
import jdk.graal.compiler.core.amd64.AMD64NodeMatchRules;
import jdk.graal.compiler.core.common.spi.LIRKindTool;
import jdk.graal.compiler.lir.asm.CompilationResultBuilder;
import jdk.graal.compiler.lir.asm.CompilationResultBuilderFactory;
import jdk.graal.compiler.lir.asm.EntryPointDecorator;
import jdk.graal.compiler.lir.framemap.FrameMap;
import jdk.graal.compiler.lir.gen.LIRGenerationResult;
import jdk.graal.compiler.lir.gen.LIRGeneratorTool;
import jdk.graal.compiler.lir.gen.MoveFactory;
import jdk.graal.compiler.nodes.IndirectCallTargetNode;
import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.nodes.spi.NodeLIRBuilderTool;
import jdk.graal.compiler.phases.PreLIRGraphVerifier;
import jdk.graal.compiler.phases.constantblinding.ConstantBlindingInstance;
import jdk.graal.compiler.phases.util.Providers;
import jdk.graal.compiler.vector.lir.amd64.AMD64VectorArithmeticLIRGenerator;
import jdk.vm.ci.amd64.AMD64;
import jdk.vm.ci.code.RegisterValue;
import jdk.vm.ci.code.site.InfopointReason;
import jdk.vm.ci.meta.Value;

public class EnterpriseSubstrateAMD64Backend extends SubstrateAMD64Backend {

    public EnterpriseSubstrateAMD64Backend(Providers providers) {
        super(providers);
    }

    @Override
    public CompilationResultBuilder newCompilationResultBuilder(LIRGenerationResult lirGenRes, FrameMap frameMap, CompilationResult compilationResult, CompilationResultBuilderFactory factory,
                    EntryPointDecorator entryPointDecorator) {
        CompilationResultBuilder crb = super.newCompilationResultBuilder(lirGenRes, frameMap, compilationResult, factory, entryPointDecorator);

        // The assembler is switched only when the constant-blinding option asks for it and
        // SubstrateUtil.HOSTED is false; in hosted mode the builder is returned unchanged.
        if (ConstantBlindingInstance.shouldForce4ByteDisplacements(lirGenRes.getLIR().getOptions()) && !SubstrateUtil.HOSTED) {
            // The cast requires crb.asm to be an AMD64BaseAssembler; any other assembler type
            // fails with a ClassCastException.
            AMD64BaseAssembler assembler = (AMD64BaseAssembler) crb.asm;
            assembler.setForce4ByteNonZeroDisplacements(true);
        }

        return crb;
    }

    /**
     * A non-static inner class, so each instance is bound to the enclosing backend, which is
     * passed explicitly to the superclass constructor.
     */
    protected class EnterpriseSubstrateAMD64LIRGenerator extends SubstrateAMD64VectorLIRGenerator implements EnterpriseSubstrateLIRGeneratorTool {
        public EnterpriseSubstrateAMD64LIRGenerator(LIRKindTool lirKindTool, AMD64ArithmeticLIRGenerator arithmeticLIRGen, MoveFactory moveFactory, Providers providers,
                        LIRGenerationResult lirGenRes) {
            super(EnterpriseSubstrateAMD64Backend.this, lirKindTool, arithmeticLIRGen, moveFactory, providers, lirGenRes);
        }

        @Override
        public void emitRawCopy(boolean disjoint, int elementByteSize, Value source, Value target, Value length, Enum<?> runtimeCheckedCPUFeature) {
            // The CPU feature is cast to AMD64.CPUFeature, so a feature from another enum fails
            // with a ClassCastException before any op is appended.
            append(AMD64RawMemCopyOp.create(disjoint, elementByteSize, this, source, target, length, (AMD64.CPUFeature) runtimeCheckedCPUFeature));
        }
    }

    @Override
    public LIRGeneratorTool newLIRGenerator(LIRGenerationResult lirGenRes) {
        // The heap base register's value is handed to the arithmetic generator in either branch
        // below.
        RegisterValue nullRegisterValue = ReservedRegisters.singleton().getHeapBaseRegister().asValue();
        // One backup slot provider, tied to this compilation's frame map builder, is shared by the
        // move factory created next.
        MoveFactory.BackupSlotProvider backupSlotProvider = new MoveFactory.BackupSlotProvider(lirGenRes.getFrameMapBuilder());
        AMD64MoveFactoryBase moveFactory = createMoveFactory(lirGenRes, backupSlotProvider);
        // Both branches build the same LIR generator class and differ only in the arithmetic
        // generator they pass.
        if (isVectorizationTarget()) {
            // This relies on createArithmeticLIRGen returning the vector arithmetic generator on
            // vectorization targets; otherwise the cast throws.
            AMD64VectorArithmeticLIRGenerator arithmeticLIRGen = (AMD64VectorArithmeticLIRGenerator) createArithmeticLIRGen(nullRegisterValue);
            return new EnterpriseSubstrateAMD64LIRGenerator(createLirKindTool(), arithmeticLIRGen, moveFactory, getProviders(), lirGenRes);
        }
        // The explicit super call bypasses any subclass override of createArithmeticLIRGen.
        AMD64ArithmeticLIRGenerator arithmeticLIRGen = super.createArithmeticLIRGen(nullRegisterValue);
        return new EnterpriseSubstrateAMD64LIRGenerator(createLirKindTool(), arithmeticLIRGen, moveFactory, getProviders(), lirGenRes);
    }

    /**
     * Records a {@link GOTCall} infopoint for calls through a {@link SubstrateGOTCallTargetNode}.
     */
    class EnterpriseSubstrateAMD64NodeLIRBuilder extends SubstrateAMD64NodeLIRBuilder {
        EnterpriseSubstrateAMD64NodeLIRBuilder(StructuredGraph graph, LIRGeneratorTool gen, AMD64NodeMatchRules nodeMatchRules) {
            super(EnterpriseSubstrateAMD64Backend.this, graph, gen, nodeMatchRules);
        }

        @Override
        public BiConsumer<CompilationResultBuilder, Integer> getOffsetRecorder(IndirectCallTargetNode callTargetNode) {
            // Only GOT call targets get a recorder; for any other indirect target this returns
            // null, so no GOTCall infopoint is produced.
            if (callTargetNode instanceof SubstrateGOTCallTargetNode) {
                // The recorder receives the call's code offset from the builder and adds a GOTCall
                // infopoint with a BYTECODE_POSITION reason and no debug info, naming the captured
                // target method.
                return (crb, offset) -> crb.compilationResult.addInfopoint(new GOTCall(offset, null, InfopointReason.BYTECODE_POSITION, callTargetNode.targetMethod()));
            }
            return null;
        }

    }

    @Override
    public NodeLIRBuilderTool newNodeLIRBuilder(StructuredGraph graph, LIRGeneratorTool lirGen) {
        // Graph verification sits inside assert, so it runs only when assertions are enabled.
        assert PreLIRGraphVerifier.createInstance(graph.getOptions()).verify(graph);
        AMD64NodeMatchRules nodeMatchRules = createMatchRules(lirGen);
        return new EnterpriseSubstrateAMD64NodeLIRBuilder(graph, lirGen, nodeMatchRules);
    }

}
