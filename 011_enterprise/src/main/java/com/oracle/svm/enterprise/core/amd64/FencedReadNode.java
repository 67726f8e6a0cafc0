/*
 * Floating memory read whose LIR emission puts a speculation fence immediately before the ordinary
 * read. In every other respect it behaves as a FloatingReadNode built from the given address,
 * location, memory input, stamp, guard and barrier type.
 */
package com.oracle.svm.enterprise.core.amd64;

import jdk.graal.compiler.core.common.memory.BarrierType;
import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodeinfo.NodeCycles;
import jdk.graal.compiler.nodeinfo.NodeInfo;
import jdk.graal.compiler.nodeinfo.NodeSize;
import jdk.graal.compiler.nodes.extended.GuardingNode;
import jdk.graal.compiler.nodes.memory.FloatingReadNode;
import jdk.graal.compiler.nodes.memory.MemoryKill;
import jdk.graal.compiler.nodes.memory.address.AddressNode;
import jdk.graal.compiler.nodes.spi.NodeLIRBuilderTool;

import org.graalvm.word.LocationIdentity;

@NodeInfo(
                nameTemplate = "FencedRead#{p#location/s}", //
                cycles = NodeCycles.CYCLES_2, //
                size = NodeSize.SIZE_1)
class FencedReadNode extends FloatingReadNode {
    public static final NodeClass<FencedReadNode> TYPE = NodeClass.create(FencedReadNode.class);

    /**
     * Shorthand constructor that passes no guard and BarrierType.NONE.
     */
    protected FencedReadNode(AddressNode address, LocationIdentity location, MemoryKill lastLocationAccess, Stamp stamp) {
        this(address, location, lastLocationAccess, stamp, null, BarrierType.NONE);
    }

    protected FencedReadNode(AddressNode address, LocationIdentity location, MemoryKill lastLocationAccess, Stamp stamp, GuardingNode guard, BarrierType barrierType) {
        super(TYPE, address, location, lastLocationAccess, stamp, guard, barrierType, null, false, false);
    }

    /**
     * The fence is emitted first and the superclass then emits the read; reversing these two calls
     * would place the fence after the load.
     */
    @Override
    public void generate(NodeLIRBuilderTool gen) {
        gen.getLIRGeneratorTool().emitSpeculationFence();
        super.generate(gen);
    }
}
