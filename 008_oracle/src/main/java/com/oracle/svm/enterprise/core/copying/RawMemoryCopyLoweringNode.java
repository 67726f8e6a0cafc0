/*
 * Memory-checkpoint node for a raw copy between two object-plus-offset locations; it stays in the
 * graph until lowering replaces it with a foreign call. Object copies pass objects and offsets
 * straight to the call, while primitive copies first turn each object and offset pair into an
 * address. Canonicalization drops the node when the byte count is a constant zero. The
 * lastLocationAccess input links the node into the memory graph.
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

@NodeInfo(cycles = NodeCycles.CYCLES_UNKNOWN, size = NodeSize.SIZE_UNKNOWN, allowedUsageTypes = InputType.Memory)
public final class RawMemoryCopyLoweringNode extends AbstractMemoryCheckpoint implements MemoryAccess, SingleMemoryKill, Canonicalizable, Lowerable {

    /**
     * Node class metadata the Graal graph uses to find this node's inputs.
     */
    public static final NodeClass<RawMemoryCopyLoweringNode> TYPE = NodeClass.create(RawMemoryCopyLoweringNode.class);

    /**
     * For object copies, these five inputs become the foreign call's arguments in this order.
     */
    @Input protected ValueNode destObject;
    @Input protected ValueNode destOffset;
    @Input protected ValueNode srcObject;
    @Input protected ValueNode srcOffset;
    @Input protected ValueNode byteCount;
    /**
     * Memory state before this node; it may be null, which canonical checks before redirecting
     * usages.
     */
    @OptionalInput(InputType.Memory) MemoryKill lastLocationAccess;

    /**
     * Source of the descriptors; lower asserts that it returns a non-null descriptor for the
     * chosen flags.
     */
    private final ForeignCallDescriptors foreignCalls;
    private final LocationIdentity locationIdentity;
    /**
     * Passed as the array location when the descriptor is chosen, and must equal the single
     * location the resulting call kills.
     */
    private final LocationIdentity killedLocationIdentity;
    private boolean disjoint;
    /**
     * Selects the object-copy descriptor and argument form over the primitive one in lower.
     */
    private final boolean objectCopy;

    /**
     * Lowered to a foreign call whose descriptor is chosen from the disjoint flag and the killed
     * location identity.
     */
    public RawMemoryCopyLoweringNode(ForeignCallDescriptors copyDescriptors,
                                     ValueNode destObject,
                                     ValueNode destOffset,
                                     ValueNode srcObject,
                                     ValueNode srcOffset,
                                     ValueNode byteCount,
                                     LocationIdentity locationIdentity,
                                     // The killed location is used to determine which array copy
                                     // to use in the lowering
                                     LocationIdentity killedLocationIdentity,
                                     boolean disjoint,
                                     boolean objectCopy) {
        // Void stamp: the node yields no value, only a memory effect.
        super(TYPE, StampFactory.forVoid());
        this.destObject = destObject;
        this.destOffset = destOffset;
        this.srcObject = srcObject;
        this.srcOffset = srcOffset;
        this.byteCount = byteCount;
        this.locationIdentity = locationIdentity;
        this.killedLocationIdentity = killedLocationIdentity;
        this.disjoint = disjoint;
        foreignCalls = copyDescriptors;
        this.objectCopy = objectCopy;
    }

    public ValueNode getDestObject() {
        return destObject;
    }

    public ValueNode getDestOffset() {
        return destOffset;
    }

    public ValueNode getSrcObject() {
        return srcObject;
    }

    public ValueNode getSrcOffset() {
        return srcOffset;
    }

    public ValueNode getByteCount() {
        return byteCount;
    }

    public boolean isDisjoint() {
        return disjoint;
    }

    public boolean isObjectCopy() {
        return objectCopy;
    }

    @Override
    public MemoryKill getLastLocationAccess() {
        return lastLocationAccess;
    }

    @Override
    public void setLastLocationAccess(MemoryKill memoryKill) {
        // Updates the graph's usage lists before the field changes, so the old memory node no
        // longer lists this node as a user.
        updateUsagesInterface(lastLocationAccess, memoryKill);
        lastLocationAccess = memoryKill;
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
        // A copy that only kills the init location is not treated as a side effect; any other
        // killed location is.
        return !killedLocationIdentity.isInit();
    }

    @Override
    public Node canonical(CanonicalizerTool tool) {
        // isDefaultForKind holds for the zero constant, so a byteCount of 0 takes this branch
        // while 8 keeps the node.
        if (this.getByteCount().isConstant() && this.getByteCount().asConstant().isDefaultForKind()) {
            /*
             * Nothing to copy: memory users are redirected to the previous memory state and the
             * node is removed.
             */
            if (lastLocationAccess != null) {
                replaceAtUsages(lastLocationAccess.asNode(), InputType.Memory);
            }
            return null;
        }
        return this;
    }

    @Override
    public void lower(LoweringTool tool) {
        // Lowering waits until frame states are attached to deoptimizations; a lowering pass in an
        // earlier guards stage leaves the node in place.
        if (graph().getGuardsStage().areFrameStatesAtDeopts()) {
            StructuredGraph graph = graph();
            ForeignCallNode call;
            if (objectCopy) {
                // Example: a disjoint object copy asks for objectCopyDescriptor(true, killed
                // location).
                ForeignCallDescriptor descriptor = foreignCalls.objectCopyDescriptor(isDisjoint(), getKilledLocationIdentity());
                assert descriptor != null : "no descriptor for rawmemcopy, disjoint " + isDisjoint() + ", object";
                call = graph.add(new ForeignCallNode(descriptor, getDestObject(), getDestOffset(), getSrcObject(), getSrcOffset(), getByteCount()));
            } else {
                ForeignCallDescriptor descriptor = foreignCalls.primitiveCopyDescriptor(isDisjoint(), getKilledLocationIdentity());
                assert descriptor != null : "no descriptor for rawmemcopy, disjoint " + isDisjoint() + ", primitive";
                // The primitive path passes addresses instead, so each object and offset pair is
                // combined into one address node before the call.
                ValueNode destAddress = toAddress(getDestObject(), getDestOffset());
                ValueNode srcAddress = toAddress(getSrcObject(), getSrcOffset());
                call = graph.add(new ForeignCallNode(descriptor, destAddress, srcAddress, getByteCount()));
            }
            LocationIdentity[] killedLocationIdentities = call.getKilledLocationIdentities();
            // The call's kill set must be exactly the node's killed location, otherwise the memory
            // graph would mean something else after lowering.
            assert killedLocationIdentities.length == 1 && killedLocationIdentities[0].equals(getKilledLocationIdentity()) :
            String.format("%s: should kill %s, unexpected kills: %s", call, getKilledLocationIdentity(), Arrays.toString(killedLocationIdentities));
            // The call takes this node's place in the fixed control flow.
            graph.replaceFixedWithFixed(this, call);
        }
    }

    private ValueNode toAddress(ValueNode objectNode, ValueNode offsetNode) {
        // The object address is a fixed node inserted right before this node, so it is taken at
        // this point in control flow; the offset address floats and is deduplicated by unique.
        FixedWithNextNode addressNode = graph().add(new GetObjectAddressNode(objectNode));
        graph().addBeforeFixed(this, addressNode);
        return graph().unique(new OffsetAddressNode(addressNode, offsetNode));
    }
}
