/*
 * A hosted-only abstract node fixed in the control flow, which the compiler must lower. It names
 * one memory location, the profiling location of InstrumentationData, both as the location it
 * accesses and as the one it kills. Probes are therefore ordered against each other and against
 * other accesses to that location, while accesses to other memory stay free to move across them.
 */
package com.oracle.svm.enterprise.hosted.profilingframework.nodes;

import com.oracle.svm.enterprise.profiling.framework.InstrumentationData;

import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodeinfo.NodeCycles;
import jdk.graal.compiler.nodeinfo.NodeInfo;
import jdk.graal.compiler.nodeinfo.NodeSize;
import jdk.graal.compiler.nodes.FixedWithNextNode;
import jdk.graal.compiler.nodes.memory.MemoryAccess;
import jdk.graal.compiler.nodes.memory.SingleMemoryKill;
import jdk.graal.compiler.nodes.spi.Lowerable;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;
import org.graalvm.word.LocationIdentity;

/**
 * A probe that the instrumentation lowers into the update of the profiling counter of its calling
 * context; the subclasses carry what the probe records.
 */
@Platforms(Platform.HOSTED_ONLY.class)
@NodeInfo(cycles = NodeCycles.CYCLES_IGNORED, size = NodeSize.SIZE_IGNORED)
public abstract class EntryProbeNode extends FixedWithNextNode implements InstrumentationNode, MemoryAccess, SingleMemoryKill, Lowerable {
    public static final NodeClass<EntryProbeNode> TYPE = NodeClass.create(EntryProbeNode.class);

    protected EntryProbeNode(NodeClass<? extends EntryProbeNode> c, Stamp stamp) {
        super(c, stamp);
    }

    @Override
    public LocationIdentity getLocationIdentity() {
        // Accesses the same location it kills, so each probe acts as a single read-modify-write of
        // the profiling counters.
        return getKilledLocationIdentity();
    }

    @Override
    public LocationIdentity getKilledLocationIdentity() {
        return InstrumentationData.PROFILING_LOCATION;
    }
}
