// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes;

import jdk.graal.compiler.core.common.type.StampFactory;

import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.graph.NodeClass;

public class EndNode extends AbstractEndNode {
    public EndNode() {
        this(TYPE, null);
    }

    public static final NodeClass<EndNode> TYPE = NodeClass.create(EndNode.class);

    protected EndNode(NodeClass<? extends EndNode> c, Stamp stamp) {
        super(c, stamp);
    }



    public void replaceAtPredecessor(FixedNode arg0) {
    }

    /**
     * Does nothing in this stub; Graal removes the node from its graph.
     */
    public void safeDelete() {
    }
}
