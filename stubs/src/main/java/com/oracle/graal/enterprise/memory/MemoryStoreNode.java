// Stand-in for the compiler's API: only the members this project calls.
package com.oracle.graal.enterprise.memory;

import jdk.graal.compiler.core.common.type.StampFactory;
import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodes.FixedWithNextNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.memory.address.AddressNode;
import org.graalvm.word.LocationIdentity;

/** Stores a value count times, each elementSize bytes wide, from an address on. */
public final class MemoryStoreNode extends FixedWithNextNode {
    public static final NodeClass<MemoryStoreNode> TYPE = NodeClass.create(MemoryStoreNode.class);

    private final AddressNode address;
    private final LocationIdentity location;
    private final ValueNode value;
    private final ValueNode count;
    private final int elementSize;
    private final boolean aligned;

    public MemoryStoreNode(AddressNode address, LocationIdentity location, ValueNode value, ValueNode count, int elementSize, boolean aligned) {
        super(TYPE, StampFactory.forVoid());
        this.address = address;
        this.location = location;
        this.value = value;
        this.count = count;
        this.elementSize = elementSize;
        this.aligned = aligned;
    }
}
