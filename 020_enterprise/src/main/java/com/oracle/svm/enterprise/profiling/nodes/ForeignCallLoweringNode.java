/*
 * A void node with a frame state that holds one input value. At lowering it becomes the foreign
 * call that ProfilingSupport.createMonitorEnterNode builds for that value, and its frame state
 * moves to that call. Canonicalization returns the node unchanged and virtualization does nothing,
 * so it stays in the graph until it is lowered.
 */
package com.oracle.svm.enterprise.profiling.nodes;

import com.oracle.svm.enterprise.profiling.ProfilingSupport;

import jdk.graal.compiler.core.common.type.StampFactory;
import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodeinfo.NodeCycles;
import jdk.graal.compiler.nodeinfo.NodeInfo;
import jdk.graal.compiler.nodeinfo.NodeSize;
import jdk.graal.compiler.nodes.AbstractStateSplit;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.extended.ForeignCallNode;
import jdk.graal.compiler.nodes.spi.Canonicalizable;
import jdk.graal.compiler.nodes.spi.CanonicalizerTool;
import jdk.graal.compiler.nodes.spi.Lowerable;
import jdk.graal.compiler.nodes.spi.LoweringTool;
import jdk.graal.compiler.nodes.spi.Virtualizable;
import jdk.graal.compiler.nodes.spi.VirtualizerTool;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

@Platforms(Platform.HOSTED_ONLY.class)
@NodeInfo(cycles = NodeCycles.CYCLES_IGNORED, size = NodeSize.SIZE_IGNORED)
public final class ForeignCallLoweringNode extends AbstractStateSplit implements Canonicalizable, Lowerable, Virtualizable {
    private static final NodeClass<ForeignCallLoweringNode> TYPE = NodeClass.create(ForeignCallLoweringNode.class);
    @Input
    ValueNode value;

    public ForeignCallLoweringNode(ValueNode value) {
        super(TYPE, StampFactory.forVoid());
        this.value = value;
    }

    @Override
    public Node canonical(CanonicalizerTool tool) {
        return this;
    }

    @Override
    public void lower(LoweringTool tool) {
        // The frame state is a precondition because it is handed to the foreign call below.
        assert stateAfter() != null;
        ForeignCallNode foreignCallNode = ProfilingSupport.createMonitorEnterNode(graph(), value);
        // When no call is built, this node is left where it is.
        if(foreignCallNode != null) {
            foreignCallNode.setStateAfter(stateAfter());
            graph().replaceFixedWithFixed(this, foreignCallNode);
        }
    }

    @Override
    public void virtualize(VirtualizerTool tool) {
    }
}
