// Stand-in for the compiler's API: only the members this project calls.
package com.oracle.graal.enterprise.s;

import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.core.common.type.StampFactory;
import jdk.graal.compiler.nodes.FixedWithNextNode;

/** A profiling node that counts how often it is passed. */
public abstract class c extends FixedWithNextNode {
    private final int id;

    protected c(NodeClass<? extends c> nodeClass, int id) {
        super(nodeClass, StampFactory.forVoid());
        this.id = id;
    }

    public int db() {
        return id;
    }
}
