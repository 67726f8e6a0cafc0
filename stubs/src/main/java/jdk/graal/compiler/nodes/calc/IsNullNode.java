// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes.calc;

import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodes.LogicNode;

import jdk.graal.compiler.nodes.ValueNode;

public class IsNullNode extends LogicNode {
    protected IsNullNode(NodeClass<? extends IsNullNode> c, Stamp stamp) {
        super(c, stamp);
    }


    /**
     * Null here; Graal returns a node.
     */
    public static LogicNode create(ValueNode arg0) {
        return null;
    }
}
