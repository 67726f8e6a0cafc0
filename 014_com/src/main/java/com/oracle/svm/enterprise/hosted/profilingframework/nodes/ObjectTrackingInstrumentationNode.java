/*
 * Defines the shared base for hosted-only fixed nodes that track an object at run time. It holds
 * an optional counter ID, an optional object and an optional last memory access. It both reads and
 * writes only the profiling location, so it stays ordered with other profiling nodes but not with
 * ordinary program memory. Subclasses decide which optional inputs are filled and supply their own
 * NodeClass to the constructor.
 */
package com.oracle.svm.enterprise.hosted.profilingframework.nodes;

import com.oracle.svm.enterprise.profiling.framework.InstrumentationData;

import jdk.graal.compiler.core.common.type.StampFactory;
import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodeinfo.InputType;
import jdk.graal.compiler.nodeinfo.NodeCycles;
import jdk.graal.compiler.nodeinfo.NodeInfo;
import jdk.graal.compiler.nodeinfo.NodeSize;
import jdk.graal.compiler.nodes.FixedWithNextNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.memory.MemoryAccess;
import jdk.graal.compiler.nodes.memory.MemoryKill;
import jdk.graal.compiler.nodes.memory.SingleMemoryKill;
import jdk.graal.compiler.nodes.spi.Lowerable;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;
import org.graalvm.word.LocationIdentity;

/**
 * ObjectTrackingInstrumentationNode signals presence of an object during execution.
 */
@Platforms(Platform.HOSTED_ONLY.class)
@NodeInfo(allowedUsageTypes = InputType.Memory, cycles = NodeCycles.CYCLES_IGNORED, size = NodeSize.SIZE_IGNORED)
public abstract class ObjectTrackingInstrumentationNode extends FixedWithNextNode implements Lowerable, MemoryAccess, SingleMemoryKill, InstrumentationNode {

    public static final NodeClass<ObjectTrackingInstrumentationNode> TYPE = NodeClass.create(ObjectTrackingInstrumentationNode.class);

    /**
     * Optional input; the subclasses shown here always pass null for it.
     */
    @Node.OptionalInput
    private ValueNode counterID;

    /**
     * Optional input, so a subclass may omit it, as the type-ID form of the monitor node does.
     */
    @Node.OptionalInput
    protected ValueNode object;

    /**
     * Memory edge to the last earlier write of the profiling location, maintained by the memory
     * graph through the getter and setter below.
     */
    @Node.OptionalInput(InputType.Memory) protected MemoryKill lastLocationAccess;

    protected ObjectTrackingInstrumentationNode(NodeClass<? extends ObjectTrackingInstrumentationNode> c, ValueNode counterID, ValueNode object) {
        super(c, StampFactory.forVoid());
        this.counterID = counterID;
        this.object = object;
    }

    public ValueNode counterID() {
        return counterID;
    }

    public ValueNode object() {
        return object;
    }

    /**
     * The read location and the written location are the same, so the node counts as a read and a
     * write of profiling memory only.
     */
    @Override
    public LocationIdentity getLocationIdentity() {
        return getKilledLocationIdentity();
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
        // Moves the usage edge from the old memory kill to the new one before the field is
        // replaced; assigning the field alone would leave the graph's usage lists stale.
        updateUsagesInterface(lastLocationAccess, lla);
        lastLocationAccess = lla;
    }
}
