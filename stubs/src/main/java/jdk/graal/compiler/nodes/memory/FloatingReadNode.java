// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes.memory;

import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodes.calc.FloatingNode;
import jdk.graal.compiler.nodes.memory.address.AddressNode;
import jdk.graal.compiler.core.common.memory.BarrierType;
import jdk.graal.compiler.core.common.memory.MemoryOrderMode;
import jdk.graal.compiler.nodes.extended.GuardingNode;
import jdk.graal.compiler.nodes.spi.LIRLowerable;
import jdk.graal.compiler.nodes.spi.NodeLIRBuilderTool;
import org.graalvm.word.LocationIdentity;

/** A read of memory that floats, ordered only after the last write of its location. */
public class FloatingReadNode extends FloatingAccessNode implements MemoryAccess, LIRLowerable {
    public static final NodeClass<FloatingReadNode> TYPE = NodeClass.create(FloatingReadNode.class);

    private final AddressNode address;
    private final LocationIdentity location;
    private final Node lastLocationAccess;

    private GuardingNode guard;
    private BarrierType barrierType;

    /**
     * A read of a subclass, with the guard it depends on, its barrier, and its memory order and
     * two flags of its form, which a floating read leaves unset.
     */
    protected FloatingReadNode(NodeClass<? extends FloatingReadNode> c, AddressNode address, LocationIdentity location, MemoryKill lastLocationAccess, Stamp stamp, GuardingNode guard,
                    BarrierType barrierType, MemoryOrderMode memoryOrder, boolean flag1, boolean flag2) {
        super(c, stamp);
        this.address = address;
        this.location = location;
        this.lastLocationAccess = (Node) lastLocationAccess;
        this.guard = guard;
        this.barrierType = barrierType;
    }

    /** The last write of the location, after which the read is ordered. */
    public MemoryKill getLastLocationAccess() {
        return (MemoryKill) lastLocationAccess;
    }

    public GuardingNode getGuard() {
        return guard;
    }

    public BarrierType getBarrierType() {
        return barrierType;
    }

    /** Emits the load; only a back end can. */
    @Override
    public void generate(NodeLIRBuilderTool gen) {
        throw new UnsupportedOperationException("reads are emitted by a back end");
    }

    /**
     * Barrier type stays null here, where the compiler's sets NONE; the guard is null in both.
     */
    public FloatingReadNode(AddressNode address, LocationIdentity location, Node lastLocationAccess, Stamp stamp) {
        super(TYPE, stamp);
        this.address = address;
        this.location = location;
        this.lastLocationAccess = lastLocationAccess;
    }

    public AddressNode getAddress() {
        return address;
    }

    @Override
    public LocationIdentity getLocationIdentity() {
        return location;
    }
}
