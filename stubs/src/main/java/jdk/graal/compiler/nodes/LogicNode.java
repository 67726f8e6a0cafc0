// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes;

import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodes.calc.FloatingNode;

public abstract class LogicNode extends FloatingNode {
    @SuppressWarnings("unchecked")
    public LogicNode(NodeClass arg0) {
        super(arg0, null);
    }

    protected LogicNode(NodeClass<? extends LogicNode> c, Stamp stamp) {
        super(c, stamp);
    }


    /**
     * Always null here; the compiler builds the combined condition.
     */
    public static LogicNode and(LogicNode arg0, boolean arg1, LogicNode arg2, boolean arg3, Object arg4) { return null; }
}
