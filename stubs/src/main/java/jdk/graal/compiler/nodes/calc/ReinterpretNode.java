// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes.calc;

import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodes.ValueNode;

/** The bits of a value read as a value of another stamp of the same width. */
public final class ReinterpretNode extends UnaryNode {
    public static final NodeClass<ReinterpretNode> TYPE = NodeClass.create(ReinterpretNode.class);

    public ReinterpretNode(Stamp to, ValueNode value) {
        super(TYPE, to, value);
    }
}
