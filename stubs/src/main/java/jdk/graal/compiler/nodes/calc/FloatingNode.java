// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes.calc;

import jdk.graal.compiler.nodes.memory.MemoryKill;

import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodes.ValueNode;

/** A node without a fixed place in the control flow. */
public abstract class FloatingNode extends ValueNode {
    protected FloatingNode(NodeClass<? extends FloatingNode> c, Stamp stamp) {
        super(c, stamp);
    }

    private MemoryKill lastLocationAccess;

    public MemoryKill getLastLocationAccess() {
        return lastLocationAccess;
    }

    public void setLastLocationAccess(MemoryKill lla) {
        this.lastLocationAccess = lla;
    }
}
