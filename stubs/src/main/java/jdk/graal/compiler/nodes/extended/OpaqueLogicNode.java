// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes.extended;

import jdk.graal.compiler.core.common.type.StampFactory;
import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodes.LogicNode;

/** A condition that the optimizations do not look through. */
public class OpaqueLogicNode extends LogicNode {
    public static final NodeClass<OpaqueLogicNode> TYPE = NodeClass.create(OpaqueLogicNode.class);

    private final LogicNode value;

    public OpaqueLogicNode(LogicNode value) {
        super(TYPE, StampFactory.forVoid());
        this.value = value;
    }
}
