// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes;

import jdk.graal.compiler.core.common.type.StampFactory;

import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.graph.NodeClass;

import jdk.graal.compiler.nodes.java.AbstractNewArrayNode;

public class BeginNode extends AbstractBeginNode {
    public BeginNode() {
        this(TYPE, null);
    }

    public static final NodeClass<BeginNode> TYPE = NodeClass.create(BeginNode.class);

    protected BeginNode(NodeClass<? extends BeginNode> c, Stamp stamp) {
        super(c, stamp);
    }


    public void setNext(AbstractNewArrayNode arg0) {
        super.setNext((FixedNode) arg0);
    }

    /** The node itself when it is a begin, else a new begin node followed by it. */
    public static AbstractBeginNode begin(Object arg0) {
        if (arg0 instanceof AbstractBeginNode begin) {
            return begin;
        }
        // Unlike the compiler, the new begin is not added to the graph.
        BeginNode begin = new BeginNode();
        begin.setNext((FixedNode) arg0);
        return begin;
    }

    public void setNext(EndNode arg0) {
        super.setNext((FixedNode) arg0);
    }
}
