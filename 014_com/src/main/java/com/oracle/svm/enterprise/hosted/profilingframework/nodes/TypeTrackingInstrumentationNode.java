/*
 * Defines the hosted-only base for nodes that record a receiver's type profile at a virtual call.
 * The types array has three states: null means an untouched profile covering every type, an empty
 * array means nothing is left to track, and a non-empty array lists the profiled types.
 * Simplification narrows the array using the receiver's stamp, canonicalization deletes the node
 * once the array is empty, and virtualization deletes it when the receiver is always null.
 * Lowering removes the node in deoptimization targets; otherwise it hands the node to the
 * Instrumentation singleton. The node both reads and writes only the profiling location.
 */
package com.oracle.svm.enterprise.hosted.profilingframework.nodes;

import com.oracle.svm.enterprise.hosted.profilingframework.instrument.Instrumentation;
import com.oracle.svm.enterprise.profiling.framework.InstrumentationData;
import com.oracle.svm.hosted.code.SubstrateCompilationDirectives;

import java.util.ArrayList;
import java.util.List;

import jdk.graal.compiler.core.common.type.AbstractObjectStamp;
import jdk.graal.compiler.core.common.type.StampFactory;
import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.graph.spi.NodeWithIdentity;
import jdk.graal.compiler.nodeinfo.InputType;
import jdk.graal.compiler.nodeinfo.NodeCycles;
import jdk.graal.compiler.nodeinfo.NodeInfo;
import jdk.graal.compiler.nodeinfo.NodeSize;
import jdk.graal.compiler.nodes.AbstractStateSplit;
import jdk.graal.compiler.nodes.NodeView;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.memory.MemoryAccess;
import jdk.graal.compiler.nodes.memory.MemoryKill;
import jdk.graal.compiler.nodes.memory.SingleMemoryKill;
import jdk.graal.compiler.nodes.spi.Canonicalizable;
import jdk.graal.compiler.nodes.spi.CanonicalizerTool;
import jdk.graal.compiler.nodes.spi.Lowerable;
import jdk.graal.compiler.nodes.spi.LoweringTool;
import jdk.graal.compiler.nodes.spi.Simplifiable;
import jdk.graal.compiler.nodes.spi.SimplifierTool;
import jdk.graal.compiler.nodes.spi.Virtualizable;
import jdk.graal.compiler.nodes.spi.VirtualizerTool;
import jdk.graal.compiler.nodes.type.StampTool;
import jdk.vm.ci.meta.ResolvedJavaType;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;
import org.graalvm.word.LocationIdentity;

/**
 * TypeTrackingInstrumentationNode signals presence of a type profile for receiver of virtual
 * method(s).
 */
@Platforms(Platform.HOSTED_ONLY.class)
@NodeInfo(allowedUsageTypes = InputType.Memory, cycles = NodeCycles.CYCLES_IGNORED, size = NodeSize.SIZE_IGNORED)
public abstract class TypeTrackingInstrumentationNode extends AbstractStateSplit implements Canonicalizable, Simplifiable, Lowerable, Virtualizable, MemoryAccess, SingleMemoryKill, InstrumentationNode, NodeWithIdentity {

    public static final NodeClass<TypeTrackingInstrumentationNode> TYPE = NodeClass.create(TypeTrackingInstrumentationNode.class);

    /**
     * Shared empty array that marks the profile as having nothing left to track, which leads
     * canonical to delete the node.
     */
    private static final ResolvedJavaType[] EMPTY_TYPES = new ResolvedJavaType[0];

    /**
     * Receiver profiles for virtual method call.
     */
    protected ResolvedJavaType[] types;

    protected @Node.Input ValueNode receiver;

    /**
     * Base address of the memory from which to address the profiling counter.
     */
    @Node.Input
    private ValueNode counterMemory;

    /**
     * Strip ID used to select the group of counters.
     */
    @Node.Input
    private ValueNode stripID;

    @Node.OptionalInput(InputType.Memory) protected MemoryKill lastLocationAccess;

    /**
     * Both the counter memory base and the strip ID are required; the receiver and types are not
     * asserted, and types may be null.
     */
    protected TypeTrackingInstrumentationNode(NodeClass<? extends AbstractStateSplit> c, ValueNode receiver, ResolvedJavaType[] types, ValueNode counterMemory, ValueNode stripID) {
        super(c, StampFactory.forVoid());
        assert counterMemory != null : this;
        assert stripID != null : this;
        this.receiver = receiver;
        this.types = types;
        this.counterMemory = counterMemory;
        this.stripID = stripID;
    }

    public ValueNode receiver() {
        return receiver;
    }

    public ValueNode getCounterMemory() {
        return counterMemory;
    }

    public ValueNode getStripID() {
        return stripID;
    }

    @Override
    public LocationIdentity getLocationIdentity() {
        return InstrumentationData.PROFILING_LOCATION;
    }

    @Override
    public LocationIdentity getKilledLocationIdentity() {
        return getLocationIdentity();
    }

    @Override
    public MemoryKill getLastLocationAccess() {
        return lastLocationAccess;
    }

    @Override
    public void setLastLocationAccess(MemoryKill lla) {
        updateUsagesInterface(lastLocationAccess, lla);
        lastLocationAccess = lla;
    }

    /**
     * When escape analysis resolves the receiver to a value that is always null, no type can be
     * observed, so the node is removed.
     */
    @Override
    public void virtualize(VirtualizerTool tool) {
        if (StampTool.isPointerAlwaysNull(tool.getAlias(receiver))) {
            tool.delete();
        }
    }

    public ResolvedJavaType[] types() {
        return types;
    }

    /**
     * Deoptimization-target methods drop the node from the fixed chain before any lowering, so
     * only other methods get profiling code.
     */
    @Override
    public void lower(LoweringTool tool) {
        if (SubstrateCompilationDirectives.isDeoptTarget(graph().method())) {
            /* Deoptimization targets do not collect type profiles. */
            graph().removeFixed(this);
            return;
        }
        Instrumentation.singleton().lower(this, tool);
    }

    /**
     * Returning null deletes the node; this happens only for an empty array, not for a null one.
     */
    @Override
    public Node canonical(CanonicalizerTool tool) {
        if (types != null && types.length == 0) {
            // No point of tracking empty profile
            return null;
        }
        return this;
    }

    /**
     * With receiver stamp exact type B and types {A, B}, refineExactType leaves {B}. With a
     * non-exact stamp, refineTypes keeps only the profiled types assignable to the stamp's type. A
     * null profile with a non-exact stamp is left unchanged.
     */
    @Override
    public void simplify(SimplifierTool tool) {
        if (!canSimplify()) {
            return;
        }
        AbstractObjectStamp receiverStamp = receiverStamp();
        ResolvedJavaType type = receiverStamp.javaType(tool.getMetaAccess());
        if (receiverStamp.isExactType()) {
            refineExactType(type);
            return;
        }
        if (types == null) {
            /* Untouched profile -> all types. */
            return;
        }
        refineTypes(type);
    }

    /**
     * Simplification stops when the profile is already empty or the receiver has no object stamp.
     */
    private boolean canSimplify() {
        return (types == null || types.length > 0) && receiverStamp() != null;
    }

    /**
     * Returns null for a receiver whose stamp is not an object stamp.
     */
    private AbstractObjectStamp receiverStamp() {
        return receiver.stamp(NodeView.DEFAULT) instanceof AbstractObjectStamp receiverStamp ? receiverStamp : null;
    }

    /**
     * Possible results: null becomes {exact}, a single entry is kept (assertion checks it equals
     * exact), a longer list that contains exact becomes {exact}, and a longer list without exact
     * becomes EMPTY_TYPES so canonical removes the node.
     */
    private void refineExactType(ResolvedJavaType exactType) {
        if (types == null) {
            types = new ResolvedJavaType[] {exactType};
            return;
        }
        if (types.length == 1) {
            // A single profiled type must already be the exact type
            assert types[0].equals(exactType) : "Unexpected type in profiles and receiver stamp";
            return;
        }
        for (ResolvedJavaType profiledType : types) {
            if (exactType.equals(profiledType)) {
                types = new ResolvedJavaType[] {exactType};
                return;
            }
        }
        types = EMPTY_TYPES;
    }

    /**
     * With type A and profile {A, B, C}, where only B is a subtype of A, the result is {A, B}. If
     * every entry passes, the array object is kept as it is; if none pass, it becomes empty.
     */
    private void refineTypes(ResolvedJavaType type) {
        List<ResolvedJavaType> newTypes = new ArrayList<>(types.length);
        for (ResolvedJavaType profiledType : types) {
            if (type.isAssignableFrom(profiledType)) {
                newTypes.add(profiledType);
            }
        }
        if (newTypes.size() == types.length) {
            /* No point updating types array. */
            return;
        }
        types = newTypes.toArray(new ResolvedJavaType[0]);
    }
}
