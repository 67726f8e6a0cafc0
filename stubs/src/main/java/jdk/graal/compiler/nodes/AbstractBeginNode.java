// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes;

import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.graph.NodeClass;

import jdk.graal.compiler.nodes.extended.PublishWritesNode;

public abstract class AbstractBeginNode extends FixedWithNextNode implements jdk.graal.compiler.nodes.extended.AnchoringNode, jdk.graal.compiler.nodes.extended.GuardingNode {
    protected AbstractBeginNode(NodeClass<? extends AbstractBeginNode> c, Stamp stamp) {
        super(c, stamp);
    }





    public void setNext(Object arg0) {
        super.setNext((FixedNode) arg0);
    }





    /**
     * Always null in this stub; Graal walks back to the nearest begin node.
     */
    public static Object prevBegin(Object arg0) {
        return null;
    }
}
