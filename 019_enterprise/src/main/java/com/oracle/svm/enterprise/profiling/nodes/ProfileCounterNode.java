/*
 * Defines the base node for profile counters, which subclasses supply with a slot through
 * computeSlot. At lowering the node becomes a plain read of a long at slot * 8 past the profiling
 * data base, an add of one and a write back. A node whose slot is UNKNOWN_SLOT is deleted instead.
 * The node and its lowered read and write all use the profilingLocation identity, so profiling
 * memory effects are ordered against each other but not against other memory.
 */
package com.oracle.svm.enterprise.profiling.nodes;

import com.oracle.svm.enterprise.profiling.ProfileNodeFactory;

import jdk.vm.ci.meta.JavaKind;

import jdk.graal.compiler.core.common.memory.BarrierType;
import jdk.graal.compiler.core.common.memory.MemoryOrderMode;
import jdk.graal.compiler.core.common.type.StampFactory;
import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodeinfo.NodeCycles;
import jdk.graal.compiler.nodeinfo.NodeInfo;
import jdk.graal.compiler.nodeinfo.NodeSize;
import jdk.graal.compiler.nodes.ConstantNode;
import jdk.graal.compiler.nodes.FixedWithNextNode;
import jdk.graal.compiler.nodes.NamedLocationIdentity;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.calc.AddNode;
import jdk.graal.compiler.nodes.memory.MemoryAccess;
import jdk.graal.compiler.nodes.memory.ReadNode;
import jdk.graal.compiler.nodes.memory.SideEffectFreeWriteNode;
import jdk.graal.compiler.nodes.memory.SingleMemoryKill;
import jdk.graal.compiler.nodes.memory.WriteNode;
import jdk.graal.compiler.nodes.memory.address.OffsetAddressNode;
import jdk.graal.compiler.nodes.spi.Lowerable;
import jdk.graal.compiler.nodes.spi.LoweringTool;
import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;
import org.graalvm.word.LocationIdentity;

/**
 * A counter node is used to count some events during execution, where each event belongs to a
 * specific slot in a profile.
 * <p>
 * To lower the node it requires to compute the slot value. Nodes with unknown slots are removed
 * during lowering.
 */
@Platforms(Platform.HOSTED_ONLY.class)
@NodeInfo(cycles = NodeCycles.CYCLES_IGNORED, size = NodeSize.SIZE_IGNORED)
public abstract class ProfileCounterNode<T> extends FixedWithNextNode implements MemoryAccess, SingleMemoryKill, Lowerable {

    public static final NodeClass<ProfileCounterNode> TYPE = NodeClass.create(ProfileCounterNode.class);

    /**
     * Sentinel that computeSlot returns when no call tree node exists for the position; lower
     * treats it as "delete this node".
     */
    public static final int UNKNOWN_SLOT = -1;
    private static final long ONE = 1;

    /**
     * Never null (asserted in the constructor). Subclasses read it as the method key or as an
     * offset inside the slot block they allocate.
     */
    protected final T value;
    protected byte profileKind;

    /**
     * Increment a counter associated with value
     */
    protected ProfileCounterNode(NodeClass<? extends ProfileCounterNode<T>> type, T value, byte profileKind) {
        super(type, StampFactory.forVoid());
        assert value != null;
        this.value = value;
        this.profileKind = profileKind;
    }

    /**
     * Returns an index in counter units, not bytes. Subclasses resolve it through the profiling
     * metadata builder at lowering time.
     */
    protected abstract int computeSlot();

    /**
     * Reading and killing the same named location lets the scheduler order counter updates
     * relative to each other without tying them to ordinary heap accesses.
     */
    @Override
    public LocationIdentity getLocationIdentity() {
        return profilingLocation;
    }

    @Override
    public LocationIdentity getKilledLocationIdentity() {
        return profilingLocation;
    }

    public static final LocationIdentity profilingLocation = NamedLocationIdentity.mutable("PROFILING_LOCATION");

    @Override
    public void lower(LoweringTool tool) {
        int slot = computeSlot();
        // A missing slot is possible, so the node is simply dropped from control flow, and the
        // event goes uncounted for this site.
        if (slot == UNKNOWN_SLOT) {
            /* no slot found: we remove the node */
            graph().removeFixed(this);
            return;
        }

        int[] profileFields = {slot};
        ValueNode staticProfilingData = graph().unique(ProfileNodeFactory.profilingDataBase());

        // Each counter is an 8-byte long, so slot 5 becomes byte offset 40 from the profiling data
        // base.
        ConstantNode d = graph().unique(ConstantNode.forLong(profileFields[0] * 8L));
        OffsetAddressNode address = graph().unique(new OffsetAddressNode(staticProfilingData, d));
        // The read is plain and has no barrier; the write below adds one to it, giving an
        // unsynchronized increment.
        ReadNode read = graph().add(new ReadNode(address, profilingLocation, StampFactory.forKind(JavaKind.Long), BarrierType.NONE, MemoryOrderMode.PLAIN));
        ConstantNode one = graph().unique(ConstantNode.forLong(ONE));
        ValueNode sum = graph().unique(new AddNode(read, one));
        // A side-effect-free write keeps the increment from acting as a state-changing side effect
        // that would need a frame state.
        WriteNode write = graph().add(SideEffectFreeWriteNode.createWithoutSideEffect(address, profilingLocation, sum));

        // The read takes this node's place in control flow first, and the write is then placed
        // directly after it, so the read always precedes the write.
        graph().replaceFixed(this, read);
        graph().addAfterFixed(read, write);
    }
}
