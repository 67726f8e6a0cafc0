/*
 * An arraycopy graph node whose side-effect status is kept per instance. It reports a side effect
 * from construction until replaceWithNonThrowing clears the flag and then delegates to the base
 * class.
 */
package com.oracle.svm.enterprise.core.hybrid;

import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodeinfo.NodeInfo;
import jdk.graal.compiler.nodes.FixedNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.replacements.nodes.BasicArrayCopyNode;
import jdk.vm.ci.meta.JavaKind;

@NodeInfo
public class SubstrateHybridArraycopyNode extends BasicArrayCopyNode {
    public static final NodeClass<SubstrateHybridArraycopyNode> TYPE = NodeClass.create(SubstrateHybridArraycopyNode.class);
    private boolean sideEffect;

    public SubstrateHybridArraycopyNode(ValueNode src, ValueNode srcPos, ValueNode dest, ValueNode destPos, ValueNode length, JavaKind kind) {
        super(TYPE, src, srcPos, dest, destPos, length, kind);
        sideEffect = true;

        assert elementKind != null;
    }

    @Override
    public boolean hasSideEffect() {
        return sideEffect;
    }

    @Override
    public FixedNode replaceWithNonThrowing() {
        // Cleared before delegating, so once the copy has been made non-throwing this node no
        // longer reports a side effect.
        sideEffect = false;
        return super.replaceWithNonThrowing();
    }
}
