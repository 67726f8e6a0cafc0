/*
 * Base for void coverage nodes that each become a single foreign call. Subclasses only build the
 * ForeignCallNode. lower hands this node's after-state to that call and puts it in this node's
 * place in the control flow. Because the stamp is void, the node yields no value to usages.
 */
package com.oracle.svm.enterprise.hosted.fuzzingcoverage.nodes;

import jdk.graal.compiler.core.common.type.StampFactory;
import jdk.graal.compiler.graph.IterableNodeType;
import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodeinfo.NodeCycles;
import jdk.graal.compiler.nodeinfo.NodeInfo;
import jdk.graal.compiler.nodeinfo.NodeSize;
import jdk.graal.compiler.nodes.AbstractStateSplit;
import jdk.graal.compiler.nodes.extended.ForeignCallNode;
import jdk.graal.compiler.nodes.spi.Lowerable;
import jdk.graal.compiler.nodes.spi.LoweringTool;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

@Platforms(Platform.HOSTED_ONLY.class)
@NodeInfo(cycles = NodeCycles.CYCLES_IGNORED, //
        cyclesRationale = "Ignore the cost of the coverage-tracking foreign function calls", //
        size = NodeSize.SIZE_IGNORED)
public abstract class CoverageForeignCallNode extends AbstractStateSplit implements IterableNodeType, Lowerable {
    public static final NodeClass<CoverageForeignCallNode> TYPE = NodeClass.create(CoverageForeignCallNode.class);

    CoverageForeignCallNode(NodeClass<? extends CoverageForeignCallNode> nc) {
        super(nc, StampFactory.forVoid());
    }

    /**
     * Must return a non-null call. The returned node replaces this one, and each subclass feeds it
     * the inputs it holds.
     */
    protected abstract ForeignCallNode buildForeignCall();

    @Override
    public void lower(LoweringTool tool) {
        ForeignCallNode call = buildForeignCall();
        assert call != null;
        // A frame state must be set before lowering, because the call inherits it as its state
        // after.
        assert stateAfter() != null;
        call.setStateAfter(stateAfter());
        graph().replaceFixedWithFixed(this, call);
    }
}
