// Stand-in for the compiler's API: only the members this project calls.
package com.oracle.graal.enterprise.fill;

import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodes.NodeView;
import jdk.graal.compiler.nodes.ValueNode;

/** The value that a fill repeats: its input, widened to the width of each store. */
public final class FillValueNode extends ValueNode {
    public static final NodeClass<FillValueNode> TYPE = NodeClass.create(FillValueNode.class);

    private final ValueNode value;

    public FillValueNode(ValueNode value) {
        super(TYPE, value.stamp(NodeView.DEFAULT));
        this.value = value;
    }
}
