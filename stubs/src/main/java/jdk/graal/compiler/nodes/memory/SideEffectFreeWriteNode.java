// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes.memory;

import jdk.graal.compiler.core.common.type.StampFactory;
import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodes.AbstractStateSplit;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.memory.address.AddressNode;
import org.graalvm.word.LocationIdentity;

/** A write of memory that the compiler does not treat as a side effect. */
public final class SideEffectFreeWriteNode extends WriteNode implements SingleMemoryKill {
    public static final NodeClass<SideEffectFreeWriteNode> TYPE = NodeClass.create(SideEffectFreeWriteNode.class);

    private final AddressNode address;
    private final LocationIdentity location;
    private final ValueNode value;

    private SideEffectFreeWriteNode(AddressNode address, LocationIdentity location, ValueNode value) {
        super(TYPE, StampFactory.forVoid());
        this.address = address;
        this.location = location;
        this.value = value;
    }

    public static SideEffectFreeWriteNode createWithoutSideEffect(AddressNode address, LocationIdentity location, ValueNode value) {
        return new SideEffectFreeWriteNode(address, location, value);
    }

    public ValueNode value() {
        return value;
    }

    @Override
    public LocationIdentity getKilledLocationIdentity() {
        return location;
    }
}
