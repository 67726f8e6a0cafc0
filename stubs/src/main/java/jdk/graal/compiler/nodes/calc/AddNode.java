// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes.calc;

import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodes.NodeView;
import jdk.graal.compiler.nodes.ValueNode;

/** The sum of two values. */
public final class AddNode extends FloatingNode {
    public AddNode(ValueNode x, ValueNode y) {
        this(x, y, NodeView.DEFAULT);
    }

    public static final NodeClass<AddNode> TYPE = NodeClass.create(AddNode.class);

    private final ValueNode x;
    private final ValueNode y;

    private AddNode(ValueNode x, ValueNode y, NodeView view) {
        super(TYPE, x.stamp(view));
        this.x = x;
        this.y = y;
    }

    /**
     * Always a new node here; Graal's create may fold it.
     */
    public static ValueNode create(ValueNode x, ValueNode y, NodeView view) {
        return new AddNode(x, y, view);
    }
}
