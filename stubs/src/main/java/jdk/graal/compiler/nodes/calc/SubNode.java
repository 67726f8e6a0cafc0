// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes.calc;

import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodes.NodeView;
import jdk.graal.compiler.nodes.ValueNode;

/** The difference of two values. */
public final class SubNode extends FloatingNode {
    public static final NodeClass<SubNode> TYPE = NodeClass.create(SubNode.class);

    private final ValueNode x;
    private final ValueNode y;

    private SubNode(ValueNode x, ValueNode y, NodeView view) {
        super(TYPE, x.stamp(view));
        this.x = x;
        this.y = y;
    }

    /**
     * Never folds or simplifies, unlike Graal's create.
     */
    public static ValueNode create(ValueNode x, ValueNode y, NodeView view) {
        return new SubNode(x, y, view);
    }
}
