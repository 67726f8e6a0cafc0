// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes.memory.address;

import jdk.graal.compiler.core.common.type.StampFactory;

import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.vm.ci.meta.JavaKind;

public class IndexAddressNode extends AddressNode {
    public static final NodeClass<IndexAddressNode> TYPE = NodeClass.create(IndexAddressNode.class);

    public IndexAddressNode(NodeClass arg0, ValueNode arg1, ValueNode arg2, JavaKind arg3, JavaKind arg4) {
        super(TYPE, StampFactory.forVoid());
    }
    public Object getArray() { return null; }
    public Object getElementKind() { return null; }
    public Object getIndex() { return null; }
    public void replaceAndDelete(ValueNode arg0) {}
    public JavaKind getArrayKind() { return null; }
}
