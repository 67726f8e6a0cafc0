/*
 * Defines a counter node for one type slot of a type-tracking site, either a virtual call or a
 * type check as given by kind. It carries the candidate types, the selected index into them, the
 * counter memory and the strip ID. Memory ordering and lowering come from
 * CounterInstrumentationNode.
 */
package com.oracle.svm.enterprise.hosted.profilingframework.nodes;

import com.oracle.svm.hosted.meta.HostedType;

import jdk.graal.compiler.core.common.type.StampFactory;
import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodeinfo.InputType;
import jdk.graal.compiler.nodeinfo.NodeCycles;
import jdk.graal.compiler.nodeinfo.NodeInfo;
import jdk.graal.compiler.nodeinfo.NodeSize;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.vm.ci.meta.ResolvedJavaType;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

/**
 * Lowered counterpart of {@link TypeTrackingInstrumentationNode}. The type IDs are computed from
 * the {@link HostedType}s on demand.
 */
@Platforms(Platform.HOSTED_ONLY.class)
@NodeInfo(cycles = NodeCycles.CYCLES_IGNORED, size = NodeSize.SIZE_IGNORED, allowedUsageTypes = InputType.Memory)
public class LoweredTypeTrackingInstrumentationNode extends CounterInstrumentationNode {
    public static final NodeClass<LoweredTypeTrackingInstrumentationNode> TYPE = NodeClass.create(LoweredTypeTrackingInstrumentationNode.class);

    public enum Kind {
        VIRTUAL_CALL,
        INSTANCE_OF
    }

    private final ResolvedJavaType[] types;
    /**
     * Index into types chosen for this node; the constructor does not check it against the array
     * length.
     */
    private final int typeIndex;
    private final Kind kind;

    @Input private ValueNode counterMemory;
    @Input private ValueNode stripID;

    public LoweredTypeTrackingInstrumentationNode(ResolvedJavaType[] types, int typeIndex, ValueNode counterMemory, ValueNode stripID, Kind kind) {
        super(TYPE, StampFactory.forVoid());
        this.types = types;
        this.typeIndex = typeIndex;
        assert counterMemory != null : this;
        this.counterMemory = counterMemory;
        this.stripID = stripID;
        this.kind = kind;
    }

    public int typeIndex() {
        return typeIndex;
    }

    public ResolvedJavaType[] types() {
        return types;
    }

    /**
     * Builds a fresh array on each call by casting every type to HostedType, so any other entry
     * throws ClassCastException; for example, two types give a two-element array in the same
     * order.
     */
    public int[] typeIDs() {
        int[] typeIDs = new int[types.length];
        for (int i = 0; i < types.length; i++) {
            typeIDs[i] = ((HostedType) types[i]).getTypeID();
        }
        return typeIDs;
    }

    public ValueNode getCounterMemory() {
        return counterMemory;
    }

    public ValueNode getStripID() {
        return stripID;
    }

    public Kind kind() {
        return kind;
    }

}
