/*
 * Defines a fixed instrumentation node identified by an integer counter ID that reads any memory
 * location but kills only the profiling location. It keeps an optional memory edge to the
 * preceding access. It does not extend CounterInstrumentationNode and has no counter memory or
 * strip ID inputs.
 */
package com.oracle.svm.enterprise.hosted.profilingframework.nodes;

import com.oracle.svm.enterprise.profiling.framework.InstrumentationData;

import jdk.graal.compiler.core.common.type.StampFactory;
import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.graph.spi.NodeWithIdentity;
import jdk.graal.compiler.nodeinfo.InputType;
import jdk.graal.compiler.nodeinfo.NodeCycles;
import jdk.graal.compiler.nodeinfo.NodeInfo;
import jdk.graal.compiler.nodeinfo.NodeSize;
import jdk.graal.compiler.nodes.FixedWithNextNode;
import jdk.graal.compiler.nodes.memory.MemoryAccess;
import jdk.graal.compiler.nodes.memory.MemoryKill;
import jdk.graal.compiler.nodes.memory.SingleMemoryKill;
import jdk.graal.compiler.nodes.spi.Lowerable;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;
import org.graalvm.word.LocationIdentity;

@Platforms(Platform.HOSTED_ONLY.class)
@NodeInfo(cycles = NodeCycles.CYCLES_IGNORED, size = NodeSize.SIZE_IGNORED, allowedUsageTypes = InputType.Memory)
public class LoweredMethodCallTimestampInstrumentationNode extends FixedWithNextNode implements Lowerable, MemoryAccess, SingleMemoryKill, InstrumentationNode, NodeWithIdentity {
    public static final NodeClass<LoweredMethodCallTimestampInstrumentationNode> TYPE = NodeClass.create(LoweredMethodCallTimestampInstrumentationNode.class);

    /**
     * Fixed at construction; the node has no input that could change it.
     */
    private final int counterID;

    @OptionalInput(InputType.Memory) protected MemoryKill lastLocationAccess;

    public LoweredMethodCallTimestampInstrumentationNode(int counterID) {
        super(TYPE, StampFactory.forVoid());
        this.counterID = counterID;
    }

    public int counterID() {
        return counterID;
    }

    @Override
    public LocationIdentity getLocationIdentity() {
        // Reading every location keeps the node from moving across any memory access, while the
        // kill covers only the profiling location.
        return LocationIdentity.ANY_LOCATION;
    }

    @Override
    public LocationIdentity getKilledLocationIdentity() {
        return InstrumentationData.PROFILING_LOCATION;
    }

    @Override
    public MemoryKill getLastLocationAccess() {
        return lastLocationAccess;
    }

    @Override
    public void setLastLocationAccess(MemoryKill lla) {
        // Usages are updated before the field is replaced, so the old and new inputs keep correct
        // user lists.
        updateUsagesInterface(lastLocationAccess, lla);
        lastLocationAccess = lla;
    }
}
