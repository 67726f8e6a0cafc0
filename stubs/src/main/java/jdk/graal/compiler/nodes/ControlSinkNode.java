// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes;

import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.graph.NodeClass;

public abstract class ControlSinkNode extends FixedNode {
    protected ControlSinkNode(NodeClass<? extends ControlSinkNode> c, Stamp stamp) {
        super(c, stamp);
    }

}
