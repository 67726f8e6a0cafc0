/*
 * Abstract base for void, fixed state-split nodes that each stand for one tracing foreign call.
 * Subclasses only build the ForeignCallNode in getTracingForeignCallNode. Lowering copies this
 * node's frame state onto that call and puts the call in this node's place in the control flow.
 * IterableNodeType lets phases find every such node in a graph directly.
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
@NodeInfo(cycles = NodeCycles.CYCLES_IGNORED, cyclesRationale = "Ignore the cost of the coverage-tracking foreign function calls", size = NodeSize.SIZE_IGNORED)
public abstract class FuzzingTraceCallNode extends AbstractStateSplit implements Lowerable, IterableNodeType {

    public static final NodeClass<FuzzingTraceCallNode> TYPE = NodeClass.create(FuzzingTraceCallNode.class);

    FuzzingTraceCallNode(NodeClass<? extends FuzzingTraceCallNode> c) {
        // The void stamp means these nodes produce no value, so nothing can use them as a data
        // input.
        super(c, StampFactory.forVoid());
    }

    protected abstract ForeignCallNode getTracingForeignCallNode();

    @Override
    public void lower(LoweringTool tool) {
        ForeignCallNode foreignCallNode = getTracingForeignCallNode();
        assert foreignCallNode != null;
        // The call inherits the state after this node, so it keeps a valid frame state once this
        // node is gone.
        foreignCallNode.setStateAfter(stateAfter());
        // The foreign call must not already be fixed in the control flow, because it takes over
        // this node's predecessor and successor.
        graph().replaceFixedWithFixed(this, foreignCallNode);
    }

}
