// Stand-in for the compiler's API: only the members this project calls.
package com.oracle.graal.nodes.enterprise;

import jdk.graal.compiler.core.common.type.StampFactory;
import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodes.FixedWithNextNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.vm.ci.meta.ResolvedJavaType;

/** Writes the header of a new instance of the type into memory taken from a TLAB. */
public class FastInitializeInstanceNode extends FixedWithNextNode {
    public static final NodeClass<FastInitializeInstanceNode> TYPE = NodeClass.create(FastInitializeInstanceNode.class);

    private final ResolvedJavaType type;
    private final ValueNode memory;

    public FastInitializeInstanceNode(ResolvedJavaType type, ValueNode memory) {
        super(TYPE, StampFactory.forVoid());
        this.type = type;
        this.memory = memory;
    }

    public ResolvedJavaType getType() {
        return type;
    }

    public ValueNode getMemory() {
        return memory;
    }
}
