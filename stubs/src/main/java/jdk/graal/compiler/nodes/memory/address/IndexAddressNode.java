// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes.memory.address;

import jdk.graal.compiler.core.common.type.StampFactory;

import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.vm.ci.meta.JavaKind;

public class IndexAddressNode extends AddressNode {
    public static final NodeClass<IndexAddressNode> TYPE = NodeClass.create(IndexAddressNode.class);

    private final ValueNode array;
    private final ValueNode index;
    private final JavaKind arrayKind;
    private final JavaKind elementKind;

    public IndexAddressNode(NodeClass arg0, ValueNode arg1, ValueNode arg2, JavaKind arg3, JavaKind arg4) {
        // This stub ignores the passed node class and always uses TYPE; the compiler's
        // constructors hand the given class to the superclass.
        super(TYPE, StampFactory.forVoid());
        this.array = arg1;
        this.index = arg2;
        this.arrayKind = arg3;
        this.elementKind = arg4;
    }
    public ValueNode getArray() { return array; }
    public JavaKind getElementKind() { return elementKind; }
    public ValueNode getIndex() { return index; }
    public void replaceAndDelete(ValueNode arg0) {
        super.replaceAndDelete(arg0);
    }
    public JavaKind getArrayKind() { return arrayKind; }
}
