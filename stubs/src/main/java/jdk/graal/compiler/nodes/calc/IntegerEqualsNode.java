// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes.calc;

import jdk.graal.compiler.nodes.LogicNode;
import jdk.graal.compiler.core.common.type.StampFactory;

import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.graph.NodeClass;

import jdk.graal.compiler.nodes.NodeView;
import jdk.graal.compiler.nodes.ValueNode;

public class IntegerEqualsNode extends CompareNode {
    public static final NodeClass<IntegerEqualsNode> TYPE = NodeClass.create(IntegerEqualsNode.class);
    private final ValueNode x;
    private final ValueNode y;

    public IntegerEqualsNode(ValueNode x, ValueNode y) {
        super(TYPE, StampFactory.forVoid());
        this.x = x;
        this.y = y;
    }


    /**
     * Always null in this stub, unlike the compiler, which returns a logic node for x == y.
     */
    public static LogicNode create(ValueNode arg0, ValueNode arg1, NodeView arg2) {
        return null;
    }
}
