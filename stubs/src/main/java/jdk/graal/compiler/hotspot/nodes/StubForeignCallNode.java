// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.hotspot.nodes;

import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodes.FixedWithNextNode;

/** A call of a foreign function from a stub. */
public abstract class StubForeignCallNode extends FixedWithNextNode {
    protected StubForeignCallNode(NodeClass<? extends StubForeignCallNode> c, Stamp stamp) {
        super(c, stamp);
    }
}
