// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes.calc;

import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodes.NodeView;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.extended.GuardingNode;

/** The unsigned quotient of two integers. */
public class UnsignedDivNode extends ValueNode {
    public static final NodeClass<UnsignedDivNode> TYPE = NodeClass.create(UnsignedDivNode.class);

    private final ValueNode x;
    private final ValueNode y;
    private final GuardingNode zeroCheck;

    public UnsignedDivNode(ValueNode x, ValueNode y, GuardingNode zeroCheck) {
        super(TYPE, x.stamp(NodeView.DEFAULT));
        this.x = x;
        this.y = y;
        this.zeroCheck = zeroCheck;
    }
}
