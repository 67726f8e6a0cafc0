// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes.calc;

import jdk.graal.compiler.core.common.type.StampFactory;
import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodes.BinaryOpLogicNode;

/** Whether x and y have no bit set in common. */
public final class IntegerTestNode extends BinaryOpLogicNode {
    public static final NodeClass<IntegerTestNode> TYPE = NodeClass.create(IntegerTestNode.class);

    public IntegerTestNode() {
        super(TYPE, StampFactory.forVoid());
    }
}
