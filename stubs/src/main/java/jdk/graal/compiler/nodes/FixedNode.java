// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes;

import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.graph.NodeClass;

/** A node at a fixed place in the control flow. */
public abstract class FixedNode extends ValueNode {
    protected FixedNode(NodeClass<? extends FixedNode> c, Stamp stamp) {
        super(c, stamp);
    }

    /**
     * Does nothing here, unlike the compiler's.
     */
    public void replaceAtPredecessor(MergeNode arg0) {
    }

    /** Makes the node before this one go on to the replacement instead. */
    public void replaceAtPredecessor(jdk.graal.compiler.graph.Node replacement) {
        if (predecessor() instanceof FixedWithNextNode before && before.next() == this) {
            before.setNext((FixedNode) replacement);
        }
    }
}
