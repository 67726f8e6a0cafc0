package com.oracle.svm.enterprise.core.copying;

import com.oracle.graal.vector.replacements.VectorIntrinsics;

import jdk.graal.compiler.core.common.type.StampFactory;
import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodeinfo.NodeCycles;
import jdk.graal.compiler.nodeinfo.NodeInfo;
import jdk.graal.compiler.nodeinfo.NodeSize;
import jdk.graal.compiler.nodes.GraphState;
import jdk.graal.compiler.nodes.LogicConstantNode;
import jdk.graal.compiler.nodes.LogicNode;
import jdk.graal.compiler.nodes.spi.Lowerable;
import jdk.graal.compiler.nodes.spi.LoweringProvider;
import jdk.graal.compiler.nodes.spi.LoweringTool;
import jdk.graal.compiler.vector.architecture.VectorArchitecture;
import jdk.graal.compiler.vector.architecture.VectorLoweringProvider;
import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.TriState;

/**
 * Determines whether vector instructions can be used at this point in the compilation and lowers
 * to a constant true or false once that is known. The value is false if vectorization is disabled
 * or the target CPU cannot provide vector instructions, and true while vector lowering is still
 * ahead. Otherwise the value stays unknown until low tier lowering, where a constant false is used.
 */
@NodeInfo(size = NodeSize.SIZE_0, cycles = NodeCycles.CYCLES_0)
public class HaveRuntimeVectorizationNode extends LogicNode implements Lowerable {
    public static final NodeClass<HaveRuntimeVectorizationNode> TYPE = NodeClass.create(HaveRuntimeVectorizationNode.class);

    public HaveRuntimeVectorizationNode() {
        super(TYPE);
    }

    /**
     * Returns FALSE when vectorization is off or no vector lowering is available, TRUE while
     * vector lowering is still to run, and UNKNOWN otherwise.
     */
    private TriState haveVectorization(LoweringProvider lowerer) {
        if (!VectorIntrinsics.Options.Vectorization.getValue(graph().getOptions())) {
            return TriState.FALSE;
        }
        if (lowerer instanceof VectorLoweringProvider vectorLoweringProvider) {
            VectorArchitecture arch = vectorLoweringProvider.getVectorArchitecture();
            // A maximum vector length of 1 for long means the target has no usable vector
            // registers.
            if (arch.getMaxVectorLength(StampFactory.forKind(JavaKind.Long)) == 1) {
                return TriState.FALSE;
            } else if (graph().getGraphState().requiresFutureStage(GraphState.StageFlag.VECTOR_LOWERING)) {
                return TriState.TRUE;
            } else {
                return TriState.UNKNOWN;
            }
        }
        return TriState.FALSE;
    }

    @Override
    public void lower(LoweringTool tool) {
        TriState haveVectorization = haveVectorization(tool.getLowerer());
        // While the answer is UNKNOWN the node stays in the graph, so a later lowering round can
        // decide it.
        if (haveVectorization.isKnown()) {
            replaceAtUsagesAndDelete(LogicConstantNode.forBoolean(haveVectorization.toBoolean(), graph()));
        } else if (tool.getLoweringStage() == LoweringTool.StandardLoweringStage.LOW_TIER) {
            replaceAtUsagesAndDelete(LogicConstantNode.contradiction(graph()));
        }
    }
}
