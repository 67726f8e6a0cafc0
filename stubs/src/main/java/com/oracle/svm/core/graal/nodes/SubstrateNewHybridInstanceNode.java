// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.graal.nodes;

import jdk.graal.compiler.core.common.type.StampFactory;
import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodes.FixedWithNextNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.ResolvedJavaType;

/** Allocates an instance of a hybrid class, with an array part of the element type and length. */
public class SubstrateNewHybridInstanceNode extends FixedWithNextNode {
    public static final NodeClass<SubstrateNewHybridInstanceNode> TYPE = NodeClass.create(SubstrateNewHybridInstanceNode.class);
    private final Object instanceClass;
    private final ResolvedJavaType elementType;
    private final ValueNode arrayLength;

    public SubstrateNewHybridInstanceNode(Object arg0, ResolvedJavaType arg1, ValueNode arg2) {
        super(TYPE, StampFactory.forKind(JavaKind.Object));
        this.instanceClass = arg0;
        this.elementType = arg1;
        this.arrayLength = arg2;
    }
}
