package com.oracle.svm.enterprise.core.copying;

import com.oracle.graal.vector.architecture.VectorLoweringProvider;
import com.oracle.graal.vector.replacements.VectorReplacements;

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
import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.TriState;

/**
 * Used as a placeholder for vector lowering until we are able to check if the platform
 * supports vectors.
 */
@NodeInfo(size = NodeSize.SIZE_0, cycles = NodeCycles.CYCLES_0)
public class VectorLoweringLogicNode extends LogicNode implements Lowerable {

    public static final NodeClass<VectorLoweringLogicNode> TYPE = NodeClass.create(VectorLoweringLogicNode.class);

    public VectorLoweringLogicNode() {
        super(TYPE);
    }

    private TriState vectorLoweringState(LoweringProvider lowerer) {
        // The option is checked first, so switching it off rules out vector lowering on any
        // lowerer.
        if (!VectorReplacements.Options.UseVectorLowering.getValue(graph().getOptions())) {
            return TriState.FALSE;
        } else if (lowerer instanceof VectorLoweringProvider asVectorLoweringProvider) {
            // A maximum of one long per vector means no real vector support, so the result is
            // false.
            if (asVectorLoweringProvider.getVectorArchitecture().getMaxVectorLength(StampFactory.forKind(JavaKind.Long)) != 1) {
                // => return if we are allowed to apply vector lowerings
                if (graph().getGraphState().requiresFutureStage(GraphState.StageFlag.VECTOR_LOWERING)) {
                    // TRUE once the vector lowering stage still lies ahead; otherwise UNKNOWN, so
                    // the decision is put off to a later lowering pass.
                    return TriState.TRUE;
                } else {
                    // => return we are not yet at the correct stage, so we do not know
                    return TriState.UNKNOWN;
                }
            }
        }
        // no vector lowering as it is not supported
        return TriState.FALSE;
    }

    @Override
    public void lower(LoweringTool tool) {
        TriState vectorLoweringState = vectorLoweringState(tool.getLowerer());
        // A known answer turns the node into a constant, after which it is deleted.
        if (vectorLoweringState.isKnown()) {
            replaceAtUsagesAndDelete(LogicConstantNode.forBoolean(vectorLoweringState.toBoolean(), graph()));
            return;
        }
        // at the low tier, an undecided check falls back to false
        if (tool.getLoweringStage() == LoweringTool.StandardLoweringStage.LOW_TIER) {
            // Past this stage nothing will decide, so an open check becomes false; a known one is
            // handled and deleted above.
            replaceAtUsagesAndDelete(LogicConstantNode.contradiction(graph()));
        }
    }
}
