// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes.memory.address;

import jdk.graal.compiler.core.common.type.StampFactory;
import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodes.ValueNode;

/** The address given by a base value. */
public final class OffsetAddressNode extends AddressNode {
    public static final NodeClass<OffsetAddressNode> TYPE = NodeClass.create(OffsetAddressNode.class);

    private final ValueNode base;

    private OffsetAddressNode(ValueNode base) {
        super(TYPE, StampFactory.forVoid());
        this.base = base;
    }

    /**
     * Here the offset stays null; the compiler's factory gives the address a zero constant offset.
     */
    public static OffsetAddressNode create(ValueNode base) {
        return new OffsetAddressNode(base);
    }

    public ValueNode getBase() {
        return base;
    }

    private ValueNode offset;

    public OffsetAddressNode(ValueNode base, ValueNode offset) {
        this(base);
        this.offset = offset;
    }

    public ValueNode getOffset() {
        return offset;
    }
}
