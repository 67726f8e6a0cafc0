// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes.calc;

import jdk.graal.compiler.core.common.type.StampFactory;

import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.graph.NodeClass;

import jdk.graal.compiler.nodes.LogicNode;
import jdk.graal.compiler.nodes.NodeView;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.vm.ci.meta.ConstantReflectionProvider;

public class ObjectEqualsNode extends CompareNode {
    public static final NodeClass<ObjectEqualsNode> TYPE = NodeClass.create(ObjectEqualsNode.class);
    private final ValueNode x;
    private final ValueNode y;

    public ObjectEqualsNode(ValueNode x, ValueNode y) {
        super(TYPE, StampFactory.forVoid());
        this.x = x;
        this.y = y;
    }


    /**
     * Always a new node here, while the compiler may first fold the comparison into a simpler
     * node.
     */
    public static LogicNode create(ValueNode x, ValueNode y, ConstantReflectionProvider constantReflection, NodeView view) {
        return new ObjectEqualsNode(x, y);
    }
}
