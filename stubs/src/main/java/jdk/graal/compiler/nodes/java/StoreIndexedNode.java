// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes.java;

import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodes.FixedWithNextNode;

public class StoreIndexedNode extends FixedWithNextNode {
    protected StoreIndexedNode(NodeClass<? extends StoreIndexedNode> c, Stamp stamp) {
        super(c, stamp);
    }

    public Object array() { return null; }
}
