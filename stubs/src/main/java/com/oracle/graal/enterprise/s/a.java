// Stand-in for the compiler's API: only the members this project calls.
package com.oracle.graal.enterprise.s;

import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodes.FixedWithNextNode;
import jdk.graal.compiler.core.common.type.StampFactory;

/** A profiling node that counts the successors of a split. */
public abstract class a extends FixedWithNextNode {
    private final int id;
    private final int successorBci;

    protected a(NodeClass<? extends a> nodeClass, int id, int successorBci) {
        super(nodeClass, StampFactory.forVoid());
        this.id = id;
        this.successorBci = successorBci;
    }

    public int db() {
        return id;
    }

    public int dc() {
        return successorBci;
    }
}
