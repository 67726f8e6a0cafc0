// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes.memory;

import jdk.graal.compiler.core.common.type.StampFactory;

import jdk.graal.compiler.nodes.FixedNode;
import jdk.graal.compiler.nodes.FixedWithNextNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodes.memory.address.AddressNode;
import org.graalvm.word.LocationIdentity;

public abstract class FixedAccessNode extends FixedWithNextNode {
    public static final NodeClass<FixedAccessNode> TYPE = NodeClass.create(FixedAccessNode.class);


    public ValueNode getLength() {
        return null;
    }

    public boolean writesObjectArray() {
        return false;
    }

    public boolean isInitialization() {
        return false;
    }

    public int getElementStride() {
        return 0;
    }

    public FixedNode preBarrierInsertionPosition() {
        return null;
    }

    public FixedWithNextNode postBarrierInsertionPosition() {
        return null;
    }

    public boolean canNullCheck() {
        return false;
    }
    private AddressNode address;

    private LocationIdentity location;

    @SuppressWarnings("unchecked")
    public FixedAccessNode(NodeClass arg0, AddressNode arg1, LocationIdentity arg2, Stamp arg3) {
        super(arg0, arg3);
        this.address = arg1;
        this.location = arg2;
    }

    public AddressNode getAddress() {
        return address;
    }
    public LocationIdentity getLocationIdentity() { return location; }
}
