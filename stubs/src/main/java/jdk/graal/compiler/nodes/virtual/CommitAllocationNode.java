// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes.virtual;

import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodes.FixedWithNextNode;

public class CommitAllocationNode extends FixedWithNextNode {
    protected CommitAllocationNode(NodeClass<? extends CommitAllocationNode> c, Stamp stamp) {
        super(c, stamp);
    }


    /**
     * Null here, unlike the compiler's list.
     */
    public Iterable<VirtualObjectNode> getVirtualObjects() {
        return null;
    }
    public int getValues() { return 0; }
}
