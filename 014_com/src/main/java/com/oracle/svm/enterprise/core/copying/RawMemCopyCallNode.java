/*
 * Graph node for a raw memory copy from a source base plus offset to a destination base plus
 * offset; lowering turns it into a foreign call. As a memory checkpoint it reads locationIdentity,
 * kills killedLocationIdentity and keeps a link to the last memory access, so a zero-size copy can
 * be removed and its memory users rewired. The descriptor for the call comes from the
 * RawMemCopyForeignCalls given to the constructor and is chosen by the disjoint and object flags
 * and the killed location.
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

@NodeInfo(allowedUsageTypes = InputType.Memory, cycles = NodeCycles.CYCLES_UNKNOWN, size = NodeSize.SIZE_UNKNOWN)
public final class RawMemCopyCallNode extends AbstractMemoryCheckpoint implements Lowerable, SingleMemoryKill, MemoryAccess, Canonicalizable {

    public static final NodeClass<RawMemCopyCallNode> TYPE = NodeClass.create(RawMemCopyCallNode.class);

    @Input protected ValueNode src;
    @Input protected ValueNode srcOffset;
    @Input protected ValueNode dest;
    @Input protected ValueNode destOffset;
    @Input protected ValueNode size;
    /**
     * Memory input to the preceding access. When the node is dropped, canonical moves its memory
     * users onto this input.
     */
    @OptionalInput(InputType.Memory) MemoryKill lastLocationAccess;

    private final RawMemCopyForeignCalls foreignCalls;
    private final LocationIdentity locationIdentity;
    private final LocationIdentity killedLocationIdentity;
    /**
     * isObject picks the call form in lower. Object copies pass bases and offsets separately,
     * while primitive copies pass two computed addresses.
     */
    private boolean disjoint;
    private final boolean isObject;

    public RawMemCopyCallNode(RawMemCopyForeignCalls foreignCalls,
                              ValueNode src,
                              ValueNode srcOffset,
                              ValueNode dest,
                              ValueNode destOffset,
                              ValueNode size,
                              LocationIdentity locationIdentity,
                              LocationIdentity killedLocationIdentity,
                              boolean disjoint,
                              boolean isObject) {
        // The node produces no value, hence the void stamp; it only affects memory.
        super(TYPE, StampFactory.forVoid());
        this.src = src;
        this.srcOffset = srcOffset;
        this.dest = dest;
        this.destOffset = destOffset;
        this.size = size;
        this.locationIdentity = locationIdentity;
        this.killedLocationIdentity = killedLocationIdentity;
        this.disjoint = disjoint;
        this.foreignCalls = foreignCalls;
        this.isObject = isObject;
    }

    public ValueNode getSource() {
        return src;
    }

    public ValueNode getSourceOffset() {
        return srcOffset;
    }

    public ValueNode getDestination() {
        return dest;
    }

    public ValueNode getDestinationOffset() {
        return destOffset;
    }

    public ValueNode getSize() {
        return size;
    }

    public boolean isDisjoint() {
        return disjoint;
    }

    public boolean isObject() {
        return isObject;
    }

    @Override
    public MemoryKill getLastLocationAccess() {
        return lastLocationAccess;
    }

    @Override
    public void setLastLocationAccess(MemoryKill lla) {
        // Usage edges are updated before the field changes, so the old input no longer lists this
        // node as a user.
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
        // A copy that kills only the init location is treated as free of side effects; any other
        // killed location makes it a side effect.
        return !killedLocationIdentity.isInit();
    }

    @Override
    public Node canonical(CanonicalizerTool tool) {
        // A constant size equal to its kind's default value means nothing is copied. For example,
        // with a constant size of 0 and lastLocationAccess set, memory users are moved to that
        // access and returning null removes the node.
        if (getSize().isConstant() && getSize().asConstant().isDefaultForKind()) {
            if (lastLocationAccess != null) {
                replaceAtUsages(lastLocationAccess.asNode(), InputType.Memory);
            }
            return null;
        }
        return this;
    }

    @Override
    public void lower(LoweringTool tool) {
        // Lowering happens only once frame states sit at deopts. At earlier stages lower returns
        // without change and the node waits for a later lowering round.
        if (graph().getGuardsStage().areFrameStatesAtDeopts()) {
            ForeignCallNode call;
            StructuredGraph graph = graph();
            if (isObject()) {
                ForeignCallDescriptor desc = foreignCalls.lookupRawObjectMemCopyDescriptor(isDisjoint(), getKilledLocationIdentity());
                assert desc != null : "no descriptor for rawmemcopy, disjoint " + isDisjoint() + ", object";

                call = graph.add(new ForeignCallNode(desc, getSource(), getSourceOffset(), getDestination(), getDestinationOffset(), getSize()));
            } else {
                ForeignCallDescriptor desc = foreignCalls.lookupPrimitiveRawMemCopyDescriptor(isDisjoint(), getKilledLocationIdentity());
                assert desc != null : "no descriptor for rawmemcopy, disjoint " + isDisjoint() + ", primitive";

                // The primitive call takes absolute addresses, so each base object is turned into
                // an address placed before this node, and its offset is added.
                ValueNode srcAddr = computeBase(getSource(), getSourceOffset());
                ValueNode destAddr = computeBase(getDestination(), getDestinationOffset());
                call = graph.add(new ForeignCallNode(desc, srcAddr, destAddr, getSize()));
            }
            /* The call must kill exactly the location this node kills. */
            LocationIdentity[] callKills = call.getKilledLocationIdentities();
            assert callKills.length == 1 && callKills[0].equals(getKilledLocationIdentity()) : String.format("%s: should kill %s, unexpected kills: %s",
                            call, getKilledLocationIdentity(), Arrays.toString(callKills));

            // The foreign call takes this node's place in the fixed control flow.
            graph.replaceFixedWithFixed(this, call);
        }
    }

    /**
     * GetObjectAddressNode is a fixed node, so it must be inserted into control flow before this
     * node. The floating OffsetAddressNode is deduplicated through unique.
     */
    private ValueNode computeBase(ValueNode base, ValueNode offset) {
        FixedWithNextNode basePtr = graph().add(new GetObjectAddressNode(base));
        graph().addBeforeFixed(this, basePtr);
        return graph().unique(new OffsetAddressNode(basePtr, offset));
    }
}
