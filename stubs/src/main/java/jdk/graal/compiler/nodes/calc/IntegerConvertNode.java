// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes.calc;

import jdk.graal.compiler.nodes.ArithmeticOperation;
import jdk.graal.compiler.core.common.type.IntegerStamp;
import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodes.NodeView;
import jdk.graal.compiler.nodes.ValueNode;

/** Converts an integer to another width. */
public class IntegerConvertNode<OP> extends UnaryNode implements ArithmeticOperation {
    public static final NodeClass<IntegerConvertNode> TYPE = NodeClass.create(IntegerConvertNode.class);

    protected IntegerConvertNode(ValueNode value, Stamp stamp) {
        super(TYPE, stamp, value);
    }

    protected IntegerConvertNode(NodeClass<? extends IntegerConvertNode<OP>> c, ValueNode value, int resultBits) {
        super(c, IntegerStamp.create(resultBits), value);
    }

    public int getInputBits() {
        return IntegerStamp.getBits(getValue().stamp(NodeView.DEFAULT));
    }

    public int getResultBits() {
        return IntegerStamp.getBits(stamp);
    }

    /** The input itself when it has the stamp already, else a node converting it to the stamp. */
    public static ValueNode convert(ValueNode input, Stamp stamp, NodeView view) {
        if (stamp.equals(input.stamp(view))) {
            return input;
        }
        return new IntegerConvertNode<>(input, stamp);
    }
}
