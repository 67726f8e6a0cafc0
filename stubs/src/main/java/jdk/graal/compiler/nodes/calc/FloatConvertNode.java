// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes.calc;

import jdk.graal.compiler.core.common.calc.FloatConvert;
import jdk.graal.compiler.core.common.type.FloatStamp;
import jdk.graal.compiler.core.common.type.IntegerStamp;
import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodes.NodeView;
import jdk.graal.compiler.nodes.ValueNode;

/** A conversion between a floating-point number and an integer, or between float and double. */
public final class FloatConvertNode extends UnaryArithmeticNode<FloatConvert> {
    public static final NodeClass<FloatConvertNode> TYPE = NodeClass.create(FloatConvertNode.class);
    private final FloatConvert op;

    public FloatConvertNode(FloatConvert op, ValueNode input) {
        super(TYPE, resultStamp(op), input);
        this.op = op;
    }

    /**
     * Always a new node here; Graal's create may fold a constant input.
     */
    public static ValueNode create(FloatConvert op, ValueNode input, NodeView view) {
        return new FloatConvertNode(op, input);
    }

    private static Stamp resultStamp(FloatConvert op) {
        return switch (op) {
            case F2I, D2I -> IntegerStamp.create(32);
            case F2L, D2L -> IntegerStamp.create(64);
            default -> new FloatStamp();
        };
    }
}
