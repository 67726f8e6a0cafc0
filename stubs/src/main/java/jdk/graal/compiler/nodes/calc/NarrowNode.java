// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes.calc;

import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodes.ValueNode;

/** Keeps the low bits of an integer. */
public class NarrowNode extends IntegerConvertNode<NarrowNode> {
    public static final NodeClass<NarrowNode> TYPE = NodeClass.create(NarrowNode.class);

    public NarrowNode(ValueNode input, int resultBits) {
        super(TYPE, input, resultBits);
    }
}
