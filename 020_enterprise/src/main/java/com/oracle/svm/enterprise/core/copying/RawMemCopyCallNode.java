/*
 * Graph node for a raw memory copy that becomes a foreign call once lowered. It holds source and
 * destination, each as an object plus an offset, along with a length, a read location, a killed
 * location and flags for disjointness and object copying. canonical deletes copies whose length is
 * a constant zero, rewiring memory users to the prior memory state. lower runs only once frame
 * states sit at deoptimization points. There, it asks RawMemCopyForeignCalls for a descriptor and
 * swaps in a ForeignCallNode. Object copies pass five arguments; primitive copies first turn each
 * object and offset into one address and pass three.
 */
package com.oracle.svm.enterprise.core.copying;

import java.util.Arrays;

import jdk.graal.compiler.core.common.spi.ForeignCallDescriptor;
import jdk.graal.compiler.core.common.type.StampFactory;
import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodeinfo.InputType;
import jdk.graal.compiler.nodeinfo.NodeCycles;
import jdk.graal.compiler.nodeinfo.NodeInfo;
import jdk.graal.compiler.nodeinfo.NodeSize;
import jdk.graal.compiler.nodes.FixedWithNextNode;
import jdk.graal.compiler.nodes.GetObjectAddressNode;
import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.extended.ForeignCallNode;
import jdk.graal.compiler.nodes.memory.AbstractMemoryCheckpoint;
import jdk.graal.compiler.nodes.memory.MemoryAccess;
import jdk.graal.compiler.nodes.memory.MemoryKill;
import jdk.graal.compiler.nodes.memory.SingleMemoryKill;
import jdk.graal.compiler.nodes.memory.address.OffsetAddressNode;
import jdk.graal.compiler.nodes.spi.Canonicalizable;
import jdk.graal.compiler.nodes.spi.CanonicalizerTool;
import jdk.graal.compiler.nodes.spi.Lowerable;
import jdk.graal.compiler.nodes.spi.LoweringTool;

import org.graalvm.word.LocationIdentity;

/**
 * Allowing Memory usages lets later memory accesses depend on this node as the write that last
 * touched their location.
 */
@NodeInfo(allowedUsageTypes = {InputType.Memory}, cycles = NodeCycles.CYCLES_UNKNOWN, size = NodeSize.SIZE_UNKNOWN)
public final class RawMemCopyCallNode extends AbstractMemoryCheckpoint implements MemoryAccess, SingleMemoryKill, Canonicalizable, Lowerable {

    public static final NodeClass<RawMemCopyCallNode> TYPE = NodeClass.create(RawMemCopyCallNode.class);

    @Input protected ValueNode source;
    @Input protected ValueNode sourceOffset;
    @Input protected ValueNode destination;
    @Input protected ValueNode destinationOffset;
    @Input protected ValueNode length;

    // Previous memory state for the read location; canonical also uses it to take over this node's
    // memory users when the copy is removed.
    @OptionalInput(InputType.Memory) MemoryKill lastLocationAccess;

    // Picks the foreign-call descriptor in lower from the disjoint flag and the killed location.
    private final RawMemCopyForeignCalls foreignCalls;
    private final LocationIdentity locationIdentity;
    private final LocationIdentity killedLocationIdentity;
    private boolean disjoint;
    // When true, arguments stay as separate object and offset values in lower; when false, they
    // are converted to raw addresses.
    private final boolean object;

    public RawMemCopyCallNode(RawMemCopyForeignCalls foreignCalls, ValueNode source, ValueNode sourceOffset, ValueNode destination, ValueNode destinationOffset, ValueNode length,
                    LocationIdentity locationIdentity, LocationIdentity killedLocationIdentity, boolean disjoint, boolean object) {
        super(TYPE, StampFactory.forVoid());
        this.source = source;
        this.sourceOffset = sourceOffset;
        this.destination = destination;
        this.destinationOffset = destinationOffset;
        this.length = length;
        this.locationIdentity = locationIdentity;
        this.killedLocationIdentity = killedLocationIdentity;
        this.disjoint = disjoint;
        this.foreignCalls = foreignCalls;
        this.object = object;
    }

    public ValueNode getSource() {
        return source;
    }

    public ValueNode getSourceOffset() {
        return sourceOffset;
    }

    public ValueNode getDestination() {
        return destination;
    }

    public ValueNode getDestinationOffset() {
        return destinationOffset;
    }

    public ValueNode getLength() {
        return length;
    }

    public boolean isDisjoint() {
        return disjoint;
    }

    public boolean isObject() {
        return object;
    }

    @Override
    public MemoryKill getLastLocationAccess() {
        return lastLocationAccess;
    }

    @Override
    public void setLastLocationAccess(MemoryKill lla) {
        // Updating the usage edges before the field swap keeps the graph's usage lists consistent
        // with the new input.
        updateUsagesInterface(lastLocationAccess, lla);
        lastLocationAccess = lla;
    }

    @Override
    public LocationIdentity getLocationIdentity() {
        return locationIdentity;
    }

    @Override
    public LocationIdentity getKilledLocationIdentity() {
        return killedLocationIdentity;
    }

    @Override
    public boolean hasSideEffect() {
        // A copy that only writes the init location is not treated as a side effect, so
        // frame-state handling does not have to preserve it.
        return !killedLocationIdentity.isInit();
    }

    @Override
    public Node canonical(CanonicalizerTool tool) {
        // A constant length equal to the default value of its kind means zero, which makes the
        // copy a no-op. For example, a constant 0 length takes this path.
        if (getLength().isConstant() && getLength().asConstant().isDefaultForKind()) {
            if (lastLocationAccess != null) {
                // Users that depended on this node's memory effect are redirected to the memory
                // state before it, so the memory chain stays connected once the node is gone.
                replaceAtUsages(lastLocationAccess.asNode(), InputType.Memory);
            }
            // Returning null tells the canonicalizer to delete this node.
            return null;
        }
        return this;
    }

    @Override
    public void lower(LoweringTool tool) {
        // Lowering is done only once frame states have been moved to deoptimization points; before
        // that stage the node is left unchanged.
        if (graph().getGuardsStage().areFrameStatesAtDeopts()) {
            StructuredGraph g = graph();
            ForeignCallNode call;
            if (isObject()) {
                // The assertion only catches a missing descriptor when assertions are enabled;
                // otherwise a null would reach the ForeignCallNode constructor.
                ForeignCallDescriptor descriptor = foreignCalls.objectCopyDescriptor(isDisjoint(), getKilledLocationIdentity());
                assert descriptor != null : "no descriptor for rawmemcopy, disjoint " + isDisjoint() + ", object";
                call = g.add(new ForeignCallNode(descriptor, new ValueNode[]{getSource(), getSourceOffset(), getDestination(), getDestinationOffset(), getLength()}));
            } else {

                ForeignCallDescriptor descriptor = foreignCalls.primitiveCopyDescriptor(isDisjoint(), getKilledLocationIdentity());
                assert descriptor != null : "no descriptor for rawmemcopy, disjoint " + isDisjoint() + ", primitive";
                // Primitive copies fold each object and offset into one address, so the call takes
                // three arguments: source address, destination address and length.
                ValueNode source = offsetAddress(getSource(), getSourceOffset());
                ValueNode destination = offsetAddress(getDestination(), getDestinationOffset());
                call = g.add(new ForeignCallNode(descriptor, new ValueNode[]{source, destination, getLength()}));
            }
            // The call must kill exactly one location, and it must be this node's killed location,
            // so the memory graph stays valid after the swap.
            LocationIdentity[] ids = call.getKilledLocationIdentities();
            assert ids.length == 1 && ids[0].equals(getKilledLocationIdentity()) : String.format("%s: should kill %s, unexpected kills: %s", call, getKilledLocationIdentity(),
                            Arrays.toString(ids));
            // The call takes this node's position in control flow and its usages, and this node is
            // removed.
            g.replaceFixedWithFixed(this, call);
        }
    }

    // Takes the object's address as a fixed node inserted just before this node, so the address is
    // read at the point of the copy. It then adds the offset with a floating node that unique
    // deduplicates against identical existing nodes.
    private ValueNode offsetAddress(ValueNode array, ValueNode offset) {
        FixedWithNextNode address = graph().add(new GetObjectAddressNode(array));
        graph().addBeforeFixed(this, address);
        return (ValueNode) graph().unique(new OffsetAddressNode(address, offset));
    }

}
