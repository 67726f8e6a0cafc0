/*
 * Array copy node whose side-effect report starts as true. It turns to false once
 * replaceWithNonThrowing runs, so hasSideEffect answers false from then on.
 */
package com.oracle.svm.enterprise.core.hybrid;

import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodeinfo.NodeInfo;
import jdk.graal.compiler.nodes.FixedNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.replacements.nodes.BasicArrayCopyNode;
import jdk.vm.ci.meta.JavaKind;

/**
 * Array copy node that stops reporting a side effect once it has been replaced by its
 * non-throwing form.
 */
@NodeInfo
public class HybridArrayCopyNode extends BasicArrayCopyNode {
    public static final NodeClass<HybridArrayCopyNode> TYPE = NodeClass.create(HybridArrayCopyNode.class);

    /**
     * Only replaceWithNonThrowing changes this, and nothing sets it back to true.
     */
    private boolean sideEffect;

    public HybridArrayCopyNode(ValueNode src, ValueNode srcPos, ValueNode dest, ValueNode destPos, ValueNode length, JavaKind elementType) {
        super(TYPE, src, srcPos, dest, destPos, length, elementType);
        this.sideEffect = true;
        // elementKind is the superclass field set from elementType, so a null element type fails
        // here.
        assert elementKind != null;
    }

    @Override
    public boolean hasSideEffect() {
        return sideEffect;
    }

    @Override
    public FixedNode replaceWithNonThrowing() {
        sideEffect = false;
        return super.replaceWithNonThrowing();
    }

}
