// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes;

import jdk.graal.compiler.graph.NodeClass;

import jdk.graal.compiler.core.common.type.StampFactory;

public class GetObjectAddressNode extends FixedWithNextNode {
    public static final NodeClass<GetObjectAddressNode> TYPE = NodeClass.create(GetObjectAddressNode.class);

    /**
     * The object is not kept here.
     */
    public GetObjectAddressNode(ValueNode arg0) {
        super(TYPE, StampFactory.forVoid());
    }
}
