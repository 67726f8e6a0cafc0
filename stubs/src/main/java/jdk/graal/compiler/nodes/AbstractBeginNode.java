// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes;

import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.graph.NodeClass;

import jdk.graal.compiler.nodes.extended.PublishWritesNode;

public abstract class AbstractBeginNode extends FixedWithNextNode {
    protected AbstractBeginNode(NodeClass<? extends AbstractBeginNode> c, Stamp stamp) {
        super(c, stamp);
    }




    public FixedNode next() {
        return null;
    }

    public void setNext(Object arg0) {
    }

    public void setNext(EndNode arg0) {
    }

    public void setNext(IfNode arg0) {
    }

    public void setNext(FixedNode arg0) {
    }

    public void setNext(PublishWritesNode arg0) {
    }

    public static Object prevBegin(Object arg0) {
        return null;
    }
}
