// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes;

import jdk.graal.compiler.graph.NodeClass;

import jdk.graal.compiler.core.common.type.StampFactory;

import jdk.graal.compiler.core.common.type.Stamp;

public class ValuePhiNode extends PhiNode {
    public ValuePhiNode(Stamp arg0, MergeNode arg1, ValueNode arg2, ValueNode arg3) {
        this(arg0, (AbstractMergeNode) arg1, new ValueNode[]{arg2, arg3});
    }

    public static final NodeClass<ValuePhiNode> TYPE = NodeClass.create(ValuePhiNode.class);

    public ValuePhiNode(Stamp arg0, AbstractMergeNode arg1, ValueNode[] arg2) {
        super(TYPE, arg0);
        this.merge = arg1;
        values.addAll(java.util.Arrays.asList(arg2));
    }
    public ValuePhiNode(Stamp arg0, MergeNode arg1, ValueNode[] arg2) {
        this(arg0, (AbstractMergeNode) arg1, arg2);
    }
}
