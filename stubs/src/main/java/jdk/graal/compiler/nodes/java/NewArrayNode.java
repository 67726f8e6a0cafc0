// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes.java;

import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.graph.NodeClass;

public class NewArrayNode extends AbstractNewArrayNode {
    protected NewArrayNode(NodeClass<? extends NewArrayNode> c, Stamp stamp) {
        super(c, stamp);
    }


    public Object elementType() {
        return null;
    }

    public void setNext(Object arg0) {
    }
}
