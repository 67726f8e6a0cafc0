// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes.memory;

import jdk.graal.compiler.core.common.memory.BarrierType;
import jdk.graal.compiler.core.common.memory.MemoryOrderMode;
import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodes.FixedWithNextNode;
import jdk.graal.compiler.nodes.memory.address.AddressNode;
import org.graalvm.word.LocationIdentity;

/** A read of memory at a fixed place in the control flow. */
public class ReadNode extends FixedWithNextNode implements MemoryAccess {
    public static final NodeClass<ReadNode> TYPE = NodeClass.create(ReadNode.class);

    private final AddressNode address;
    private final LocationIdentity location;
    private final BarrierType barrierType;
    private final MemoryOrderMode memoryOrder;

    public ReadNode(AddressNode address, LocationIdentity location, Stamp stamp, BarrierType barrierType, MemoryOrderMode memoryOrder) {
        super(TYPE, stamp);
        this.address = address;
        this.location = location;
        this.barrierType = barrierType;
        this.memoryOrder = memoryOrder;
    }

    public AddressNode getAddress() {
        return address;
    }

    @Override
    public LocationIdentity getLocationIdentity() {
        return location;
    }

    /**
     * Empty in this stub, so usages stay on this read; the compiler's nodes move their usages to
     * the given node.
     */
    public void replaceAtAllUsages(ReadNode arg0, boolean arg1) {
    }
}
