// Stand-in for the compiler's API: only the members this project calls.
package com.oracle.graal.vector.nodes.producer;

import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodes.NodeView;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.calc.FloatingNode;

/** A vector whose every element is the one scalar value. */
public class FillVectorNode extends FloatingNode {
    public static final NodeClass<FillVectorNode> TYPE = NodeClass.create(FillVectorNode.class);
    private final ValueNode value;

    public FillVectorNode(ValueNode value) {
        super(TYPE, value.stamp(NodeView.DEFAULT));
        this.value = value;
    }
}
