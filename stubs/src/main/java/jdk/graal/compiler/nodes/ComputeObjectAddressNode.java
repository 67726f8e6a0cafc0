// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes;

import jdk.graal.compiler.core.common.type.StampFactory;
import jdk.graal.compiler.graph.NodeClass;
import jdk.vm.ci.meta.JavaKind;

/** The address of an object plus an offset, as a raw word. */
public class ComputeObjectAddressNode extends FixedWithNextNode {
    public static final NodeClass<ComputeObjectAddressNode> TYPE = NodeClass.create(ComputeObjectAddressNode.class);
    private final ValueNode object;
    private ValueNode offset;

    public ComputeObjectAddressNode(ValueNode object, ValueNode offset) {
        super(TYPE, StampFactory.forKind(JavaKind.Long));
        this.object = object;
        this.offset = offset;
    }

    public ValueNode getObject() {
        return object;
    }

    public ValueNode getOffset() {
        return offset;
    }

    public void setOffset(ValueNode offset) {
        this.offset = offset;
    }
}
