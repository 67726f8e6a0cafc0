/*
 * Fixed, void-stamped node with one input whose only memory effect is to kill the profiling
 * location. ProfilingAccessNode reads and kills that same location, so a flush acts as a barrier:
 * profiling accesses before it in control flow cannot be scheduled after it, and accesses after it
 * cannot be scheduled before it.
 */
package com.oracle.svm.enterprise.hosted.profilingframework.nodes;

import com.oracle.svm.enterprise.profiling.framework.InstrumentationData;

import jdk.graal.compiler.core.common.type.StampFactory;
import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodeinfo.NodeCycles;
import jdk.graal.compiler.nodeinfo.NodeInfo;
import jdk.graal.compiler.nodeinfo.NodeSize;
import jdk.graal.compiler.nodes.FixedWithNextNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.memory.MemoryAccess;
import jdk.graal.compiler.nodes.memory.SingleMemoryKill;
import jdk.graal.compiler.nodes.spi.Lowerable;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;
import org.graalvm.word.LocationIdentity;

/**
 * Fixed node that kills {@link InstrumentationData#PROFILING_LOCATION}.
 */
@Platforms(Platform.HOSTED_ONLY.class)
@NodeInfo(cycles = NodeCycles.CYCLES_IGNORED, size = NodeSize.SIZE_IGNORED)
public class ProfilingFlushNode extends FixedWithNextNode implements InstrumentationNode, MemoryAccess, SingleMemoryKill, Lowerable {
    public static final NodeClass<ProfilingFlushNode> TYPE = NodeClass.create(ProfilingFlushNode.class);

    @Input
    private ValueNode value;

    public ProfilingFlushNode(ValueNode value) {
        super(TYPE, StampFactory.forVoid());
        this.value = value;
    }

    public ValueNode getValue() {
        return value;
    }

    /**
     * Reporting the killed location as the accessed location makes the flush an access and a kill
     * of one location, as ProfilingAccessNode is.
     */
    @Override
    public LocationIdentity getLocationIdentity() {
        return getKilledLocationIdentity();
    }

    @Override
    public LocationIdentity getKilledLocationIdentity() {
        return InstrumentationData.PROFILING_LOCATION;
    }
}
