// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes.memory;

import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodes.calc.FloatingNode;
import jdk.graal.compiler.nodes.memory.address.AddressNode;

/** A memory access that floats: it has no fixed place in the control flow. */
public abstract class FloatingAccessNode extends FloatingNode {
    protected FloatingAccessNode(NodeClass<? extends FloatingAccessNode> c, Stamp stamp) {
        super(c, stamp);
    }

    public abstract AddressNode getAddress();
}
