// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes.calc;

import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodes.FixedWithNextNode;
import jdk.graal.compiler.nodes.NodeView;
import jdk.graal.compiler.nodes.ValueNode;

/** Extends an integer to more bits, copying its sign bit. */
public class SignExtendNode extends IntegerConvertNode<SignExtendNode> {
    public static final NodeClass<SignExtendNode> TYPE = NodeClass.create(SignExtendNode.class);

    public SignExtendNode(ValueNode input, int resultBits) {
        super(TYPE, input, resultBits);
    }

    /**
     * Both give null here; Graal returns a node.
     */
    public static ValueNode create(ValueNode arg0, int arg1, NodeView arg2) {
        return null;
    }

    public static ValueNode create(FixedWithNextNode arg0, int arg1, NodeView arg2) {
        return null;
    }
}
