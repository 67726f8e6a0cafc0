/*
 * Graph node for an array copy of a given element kind whose side-effect flag is turned off once
 * the copy is made non-throwing.
 */
package com.oracle.svm.enterprise.core.hybrid;

import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodeinfo.NodeInfo;
import jdk.graal.compiler.nodes.FixedNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.replacements.nodes.BasicArrayCopyNode;
import jdk.vm.ci.meta.JavaKind;

@NodeInfo
public class HybridArrayCopyNode extends BasicArrayCopyNode {
    public static final NodeClass<HybridArrayCopyNode> TYPE = NodeClass.create(HybridArrayCopyNode.class);

    /**
     * Reported by {@link #hasSideEffect}; cleared in {@link #replaceWithNonThrowing}.
     */
    private boolean sideEffect = true;

    public HybridArrayCopyNode(ValueNode src, ValueNode srcPos, ValueNode dst, ValueNode dstPos, ValueNode length, JavaKind kind) {
        super(TYPE, src, srcPos, dst, dstPos, length, kind);
        // The element kind passed to the superclass must be non-null.
        assert elementKind != null;
    }

    @Override
    public boolean hasSideEffect() {
        return sideEffect;
    }

    @Override
    public FixedNode replaceWithNonThrowing() {
        // From here on, hasSideEffect reports false for this node.
        sideEffect = false;
        return super.replaceWithNonThrowing();
    }
}
