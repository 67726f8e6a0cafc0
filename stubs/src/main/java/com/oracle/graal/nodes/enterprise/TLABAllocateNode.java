// Stand-in for the compiler's API: only the members this project calls.
package com.oracle.graal.nodes.enterprise;

import jdk.graal.compiler.core.common.type.StampFactory;
import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodes.FixedWithNextNode;
import jdk.graal.compiler.nodes.ValueNode;

/** Takes the given number of bytes from the thread's TLAB, for several objects at once. */
public class TLABAllocateNode extends FixedWithNextNode {
    public static final NodeClass<TLABAllocateNode> TYPE = NodeClass.create(TLABAllocateNode.class);

    private final ValueNode size;

    public TLABAllocateNode(ValueNode size) {
        super(TYPE, StampFactory.forKind(jdk.vm.ci.meta.JavaKind.Long));
        this.size = size;
    }

    public ValueNode getSize() {
        return size;
    }
}
