// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes.extended;

import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodes.FixedWithNextNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.NodeView;

/** Passes a value on at a point that has a frame state after it. */
public final class StateSplitProxyNode extends FixedWithNextNode {
    public static final NodeClass<StateSplitProxyNode> TYPE = NodeClass.create(StateSplitProxyNode.class);
    private final ValueNode object;

    public StateSplitProxyNode(ValueNode object) {
        super(TYPE, object.stamp(NodeView.DEFAULT));
        this.object = object;
    }

    public ValueNode object() {
        return object;
    }
}
