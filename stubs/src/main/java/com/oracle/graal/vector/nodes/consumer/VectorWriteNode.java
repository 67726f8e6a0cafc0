// Stand-in for the compiler's API: only the members this project calls.
package com.oracle.graal.vector.nodes.consumer;

import jdk.graal.compiler.core.common.memory.BarrierType;
import jdk.graal.compiler.core.common.type.StampFactory;
import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodes.FixedWithNextNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.memory.address.AddressNode;

import org.graalvm.word.LocationIdentity;

/** Writes a vector value to memory: length elements of the element size, from the address on. */
public class VectorWriteNode extends FixedWithNextNode {
    public static final NodeClass<VectorWriteNode> TYPE = NodeClass.create(VectorWriteNode.class);
    private final AddressNode address;
    private final LocationIdentity location;
    private final ValueNode value;
    private final ValueNode length;
    private final int elementSize;
    private final boolean aligned;
    private final BarrierType barrierType;

    public VectorWriteNode(AddressNode address, LocationIdentity location, ValueNode value, ValueNode length, int elementSize, boolean aligned, BarrierType barrierType) {
        super(TYPE, StampFactory.forVoid());
        this.address = address;
        this.location = location;
        this.value = value;
        this.length = length;
        this.elementSize = elementSize;
        this.aligned = aligned;
        this.barrierType = barrierType;
    }
}
