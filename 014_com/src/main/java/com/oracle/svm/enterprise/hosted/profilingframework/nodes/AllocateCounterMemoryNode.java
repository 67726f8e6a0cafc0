/*
 * Defines a floating graph node of 64-bit integer type that reads the profiling location and is
 * Lowerable, so it is expanded during lowering. It keeps no memory ordering: its last location
 * access is always null, and setting one has no effect.
 */
package com.oracle.svm.enterprise.hosted.profilingframework.nodes;

import com.oracle.svm.enterprise.profiling.framework.InstrumentationData;

import jdk.graal.compiler.core.common.type.StampFactory;
import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodeinfo.InputType;
import jdk.graal.compiler.nodeinfo.NodeCycles;
import jdk.graal.compiler.nodeinfo.NodeInfo;
import jdk.graal.compiler.nodeinfo.NodeSize;
import jdk.graal.compiler.nodes.calc.FloatingNode;
import jdk.graal.compiler.nodes.memory.MemoryAccess;
import jdk.graal.compiler.nodes.memory.MemoryKill;
import jdk.graal.compiler.nodes.spi.Lowerable;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;
import org.graalvm.word.LocationIdentity;

@Platforms(Platform.HOSTED_ONLY.class)
@NodeInfo(cycles = NodeCycles.CYCLES_IGNORED, size = NodeSize.SIZE_IGNORED, allowedUsageTypes = InputType.Value)
public class AllocateCounterMemoryNode extends FloatingNode implements MemoryAccess, Lowerable {

    public static final NodeClass<AllocateCounterMemoryNode> TYPE = NodeClass.create(AllocateCounterMemoryNode.class);

    public AllocateCounterMemoryNode() {
        // The stamp is a 64-bit integer, so users see the counter memory as a raw long value
        // rather than an object.
        super(TYPE, StampFactory.forInteger(64));
    }

    @Override
    public LocationIdentity getLocationIdentity() {
        // Ties the node to the same profiling location that the counter instrumentation nodes read
        // and kill.
        return InstrumentationData.PROFILING_LOCATION;
    }

    @Override
    public MemoryKill getLastLocationAccess() {
        return null;
    }

    @Override
    public void setLastLocationAccess(MemoryKill lla) {
        /* The last location access is not tracked for this node. */
    }
}
