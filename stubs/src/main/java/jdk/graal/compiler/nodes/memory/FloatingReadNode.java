// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes.memory;

import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodes.calc.FloatingNode;
import jdk.graal.compiler.nodes.memory.address.AddressNode;
import org.graalvm.word.LocationIdentity;

/** A read of memory that floats, ordered only after the last write of its location. */
public final class FloatingReadNode extends FloatingNode implements MemoryAccess {
    public static final NodeClass<FloatingReadNode> TYPE = NodeClass.create(FloatingReadNode.class);

    private final AddressNode address;
    private final LocationIdentity location;
    private final Node lastLocationAccess;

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
