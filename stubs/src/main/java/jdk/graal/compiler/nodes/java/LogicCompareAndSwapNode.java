// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes.java;

import jdk.graal.compiler.core.common.memory.BarrierType;
import jdk.graal.compiler.core.common.memory.MemoryOrderMode;
import jdk.graal.compiler.core.common.type.IntegerStamp;
import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodes.AbstractStateSplit;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.memory.SingleMemoryKill;
import jdk.graal.compiler.nodes.memory.address.AddressNode;
import org.graalvm.word.LocationIdentity;

/** An atomic compare-and-swap of memory whose value is whether it swapped. */
public final class LogicCompareAndSwapNode extends AbstractStateSplit implements SingleMemoryKill {
    public static final NodeClass<LogicCompareAndSwapNode> TYPE = NodeClass.create(LogicCompareAndSwapNode.class);

    private final AddressNode address;
    private final ValueNode expectedValue;
    private final ValueNode newValue;
    private final LocationIdentity location;
    private final BarrierType barrierType;
    private final MemoryOrderMode memoryOrder;

    public LogicCompareAndSwapNode(AddressNode address, ValueNode expectedValue, ValueNode newValue, LocationIdentity location, BarrierType barrierType, MemoryOrderMode memoryOrder) {
        super(TYPE, IntegerStamp.create(1));
        this.address = address;
        this.expectedValue = expectedValue;
        this.newValue = newValue;
        this.location = location;
        this.barrierType = barrierType;
        this.memoryOrder = memoryOrder;
    }

    /** A swap that the compiler does not treat as a side effect. */
    public static LogicCompareAndSwapNode createWithoutSideEffect(AddressNode address, ValueNode expectedValue, ValueNode newValue, LocationIdentity location) {
        return new LogicCompareAndSwapNode(address, expectedValue, newValue, location, BarrierType.NONE, MemoryOrderMode.PLAIN);
    }

    @Override
    public LocationIdentity getKilledLocationIdentity() {
        return location;
    }
}
