// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes.memory.address;

import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodes.calc.FloatingNode;

/** An address that memory accesses use. */
public abstract class AddressNode extends FloatingNode {
    protected AddressNode(NodeClass<? extends AddressNode> c, Stamp stamp) {
        super(c, stamp);
    }

    protected AddressNode(NodeClass<? extends AddressNode> c) {
        this(c, jdk.graal.compiler.core.common.type.StampFactory.forVoid());
    }

    public jdk.graal.compiler.nodes.ValueNode getBase() {
        return null;
    }

    /** The index added to the base; null for an address without one. */
    public jdk.graal.compiler.nodes.ValueNode getIndex() {
        return null;
    }

    /** The largest constant displacement the address can have; unknown, so unbounded. */
    public long getMaxConstantDisplacement() {
        return Long.MAX_VALUE;
    }
}
