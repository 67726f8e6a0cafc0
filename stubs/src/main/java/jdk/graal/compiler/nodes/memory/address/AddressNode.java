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

    public Object getBase() {
        return null;
    }
}
