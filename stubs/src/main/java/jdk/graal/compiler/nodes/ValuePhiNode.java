// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes;

import jdk.graal.compiler.graph.NodeClass;

import jdk.graal.compiler.core.common.type.StampFactory;

import jdk.graal.compiler.core.common.type.Stamp;

public class ValuePhiNode extends PhiNode {
    public ValuePhiNode(Stamp arg0, MergeNode arg1, ValueNode arg2, ValueNode arg3) {
        super(TYPE, arg0);
    }

    public static final NodeClass<ValuePhiNode> TYPE = NodeClass.create(ValuePhiNode.class);

    public ValuePhiNode(Stamp arg0, AbstractMergeNode arg1, ValueNode[] arg2) {
        super(TYPE, StampFactory.forVoid());
    }
    public ValuePhiNode(Stamp arg0, MergeNode arg1, ValueNode[] arg2) {
        super(TYPE, StampFactory.forVoid());
    }
}
