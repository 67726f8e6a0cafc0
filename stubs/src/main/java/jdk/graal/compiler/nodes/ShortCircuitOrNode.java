// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes;

import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.graph.NodeClass;

public class ShortCircuitOrNode extends LogicNode {
    protected ShortCircuitOrNode(NodeClass<? extends ShortCircuitOrNode> c, Stamp stamp) {
        super(c, stamp);
    }

    /**
     * Null here, unlike Graal.
     */
    public static LogicNode create(LogicNode arg0, boolean arg1, LogicNode arg2, boolean arg3, Object arg4) { return null; }
}
