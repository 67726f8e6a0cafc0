// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes.calc;

import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodes.ConstantNode;
import jdk.graal.compiler.nodes.NodeView;
import jdk.graal.compiler.nodes.ValueNode;

/** A value shifted right by a number of bits, keeping its sign. */
public final class RightShiftNode extends FloatingNode {
    public static final NodeClass<RightShiftNode> TYPE = NodeClass.create(RightShiftNode.class);

    private final ValueNode x;
    private final ValueNode y;

    private RightShiftNode(ValueNode x, ValueNode y, NodeView view) {
        super(TYPE, x.stamp(view));
        this.x = x;
        this.y = y;
    }

    /**
     * Always a new node here; Graal's create may fold it.
     */
    public static ValueNode create(ValueNode x, ValueNode y, NodeView view) {
        return new RightShiftNode(x, y, view);
    }

    public static ValueNode create(ValueNode x, int y, NodeView view) {
        return create(x, ConstantNode.forInt(y), view);
    }
}
