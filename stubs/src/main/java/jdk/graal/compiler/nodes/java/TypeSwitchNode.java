// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes.java;

import jdk.graal.compiler.core.common.type.StampFactory;
import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.extended.SwitchNode;

/** A switch over the type of a value. */
public class TypeSwitchNode extends SwitchNode {
    public static final NodeClass<TypeSwitchNode> TYPE = NodeClass.create(TypeSwitchNode.class);

    private final ValueNode value;

    public TypeSwitchNode(ValueNode value) {
        super(TYPE, StampFactory.forVoid());
        this.value = value;
    }

    public ValueNode value() {
        return value;
    }
}
