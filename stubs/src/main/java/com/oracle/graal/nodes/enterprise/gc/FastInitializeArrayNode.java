// Stand-in for the compiler's API: only the members this project calls.
package com.oracle.graal.nodes.enterprise.gc;

import jdk.graal.compiler.core.common.type.StampFactory;
import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodes.FixedWithNextNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.vm.ci.meta.ResolvedJavaType;

/** Writes the header and length of a new array of the type into memory taken from a TLAB. */
public class FastInitializeArrayNode extends FixedWithNextNode {
    public static final NodeClass<FastInitializeArrayNode> TYPE = NodeClass.create(FastInitializeArrayNode.class);

    private final ResolvedJavaType type;
    private final ValueNode memory;
    private final int length;

    public FastInitializeArrayNode(ResolvedJavaType type, ValueNode memory, int length) {
        super(TYPE, StampFactory.forVoid());
        this.type = type;
        this.memory = memory;
        this.length = length;
    }

    public ResolvedJavaType getType() {
        return type;
    }

    public ValueNode getMemory() {
        return memory;
    }

    public int getLength() {
        return length;
    }
}
