// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes;

import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.graph.NodeClass;

public abstract class BinaryOpLogicNode extends LogicNode {
    protected BinaryOpLogicNode(NodeClass<? extends BinaryOpLogicNode> c, Stamp stamp) {
        super(c, stamp);
    }


    /**
     * Null here; the compiler gives the first operand.
     */
    public ValueNode getX() {
        return null;
    }

    public ValueNode getY() {
        return null;
    }
}
