// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes.java;

import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodes.FixedWithNextNode;

import jdk.graal.compiler.nodes.IfNode;
import jdk.graal.compiler.nodes.StructuredGraph;

public abstract class AbstractNewArrayNode extends FixedWithNextNode {
    protected AbstractNewArrayNode(NodeClass<? extends AbstractNewArrayNode> c, Stamp stamp) {
        super(c, stamp);
    }


    protected ValueNode length;

    public ValueNode length() {
        return length;
    }

    protected jdk.graal.compiler.nodes.FrameState stateBefore;

    public jdk.graal.compiler.nodes.FrameState stateBefore() {
        return stateBefore;
    }

    /**
     * Empty here; in the compiler the predecessor then points to the given node.
     */
    public void replaceAtPredecessor(IfNode arg0) {
    }
}
