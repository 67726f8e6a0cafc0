/*
 * A void node with a frame state that declares it kills every memory location, so the compiler
 * cannot move memory reads or writes across it. It has no inputs and no other behavior of its own.
 */
package com.oracle.svm.enterprise.profiling.nodes;

import jdk.graal.compiler.core.common.type.StampFactory;
import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodeinfo.NodeCycles;
import jdk.graal.compiler.nodeinfo.NodeInfo;
import jdk.graal.compiler.nodeinfo.NodeSize;
import jdk.graal.compiler.nodes.AbstractStateSplit;
import jdk.graal.compiler.nodes.memory.SingleMemoryKill;
import jdk.graal.compiler.nodes.spi.Lowerable;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;
import org.graalvm.word.LocationIdentity;

@Platforms(Platform.HOSTED_ONLY.class)
@NodeInfo(cycles = NodeCycles.CYCLES_IGNORED, size = NodeSize.SIZE_IGNORED)
public class MemoryKillNode extends AbstractStateSplit implements SingleMemoryKill, Lowerable {
    public static final NodeClass<MemoryKillNode> TYPE = NodeClass.create(MemoryKillNode.class);

    public MemoryKillNode() {
        super(TYPE, StampFactory.forVoid());
    }

    @Override
    public LocationIdentity getKilledLocationIdentity() {
        // ANY_LOCATION makes this a barrier for all memory, not only for the profiling counters.
        return LocationIdentity.ANY_LOCATION;
    }
}
