// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes.extended;

import jdk.graal.compiler.core.common.type.StampFactory;
import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.calc.FloatingNode;

/** The class of an object. */
public class GetClassNode extends FloatingNode {
    public static final NodeClass<GetClassNode> TYPE = NodeClass.create(GetClassNode.class);

    private final ValueNode object;

    public GetClassNode(ValueNode object) {
        super(TYPE, StampFactory.object());
        this.object = object;
    }

    public ValueNode getObject() {
        return object;
    }
}
