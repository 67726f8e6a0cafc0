/*
 * Defines a placeholder node that stays in the graph until lowering and then becomes a profiling
 * foreign call on target, built by ProfileNodeFactory.profileCall. It carries a frame state
 * because the resulting call needs one. If no call can be built, the node is left where it is.
 */
package com.oracle.svm.enterprise.profiling.nodes;

import com.oracle.svm.enterprise.profiling.ProfileNodeFactory;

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

/**
 * This node is lowered to a profiling {@link ForeignCallNode} for the given {@link #target}, if
 * such a call can be created.
 */
@Platforms(Platform.HOSTED_ONLY.class)
@NodeInfo(cycles = NodeCycles.CYCLES_IGNORED, size = NodeSize.SIZE_IGNORED)
public final class ProfileForeignCallNode extends AbstractStateSplit implements Canonicalizable, Lowerable, Virtualizable {
    private static final NodeClass<ProfileForeignCallNode> TYPE = NodeClass.create(ProfileForeignCallNode.class);

    @Input
    ValueNode target;

    public ProfileForeignCallNode(ValueNode target) {
        super(TYPE, StampFactory.forVoid());
        this.target = target;
    }

    /**
     * Returning this means canonicalization never folds or removes the node.
     */
    @Override
    public Node canonical(CanonicalizerTool tool) {
        return this;
    }

    @Override
    public void lower(LoweringTool tool) {
        // The foreign call takes over this frame state, so the node must have been given one
        // before lowering.
        assert stateAfter() != null;
        ForeignCallNode foreignCall = ProfileNodeFactory.profileCall(graph(), target);
        // A null result leaves this node untouched in the graph rather than removing it.
        if (foreignCall != null) {
            foreignCall.setStateAfter(stateAfter());
            graph().replaceFixedWithFixed(this, foreignCall);
        }
    }

    /**
     * Does nothing with the virtualizer tool, so the node is neither deleted nor replaced during
     * virtualization.
     */
    @Override
    public void virtualize(VirtualizerTool tool) {
        /* no op */
    }
}
