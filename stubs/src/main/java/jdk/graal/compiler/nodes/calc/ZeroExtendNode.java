// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes.calc;

import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodes.ValueNode;

/** Extends an integer to more bits with zeros. */
public class ZeroExtendNode extends IntegerConvertNode<ZeroExtendNode> {
    public static final NodeClass<ZeroExtendNode> TYPE = NodeClass.create(ZeroExtendNode.class);

    public ZeroExtendNode(ValueNode input, int resultBits) {
        super(TYPE, input, resultBits);
    }
}
