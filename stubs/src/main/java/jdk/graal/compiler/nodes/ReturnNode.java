// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes;

import jdk.graal.compiler.core.common.type.StampFactory;
import jdk.graal.compiler.graph.NodeClass;

/** Returns from the method, with the value or null for void. */
public class ReturnNode extends ControlSinkNode {

    public static final NodeClass<ReturnNode> TYPE = NodeClass.create(ReturnNode.class);
    private final ValueNode result;

    public ReturnNode(ValueNode result) {
        super(TYPE, StampFactory.forVoid());
        this.result = result;
    }
}
