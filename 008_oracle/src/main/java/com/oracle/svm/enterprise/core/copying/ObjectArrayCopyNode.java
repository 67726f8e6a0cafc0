/*
 * Graph node for a copy of Object array elements between two base-plus-offset addresses; it lowers
 * itself to a raw memory copy late in compilation. emitCopy builds the node from graph values, and
 * copyRawObjects lets Java code reach the same node as an intrinsic. At the low tier, lower swaps
 * the node for a RawMemoryCopyNode that carries the same addresses, length, scale and variant.
 * Until then, the ArrayRangeWrite methods describe the written range and place both barrier
 * positions at the node itself.
 */
package com.oracle.svm.enterprise.core.copying;

import jdk.vm.ci.meta.JavaKind;

import jdk.graal.compiler.core.common.type.StampFactory;
import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodeinfo.InputType;
import jdk.graal.compiler.nodeinfo.NodeCycles;
import jdk.graal.compiler.nodeinfo.NodeInfo;
import jdk.graal.compiler.nodeinfo.NodeSize;
import jdk.graal.compiler.nodes.ConstantNode;
import jdk.graal.compiler.nodes.FixedNode;
import jdk.graal.compiler.nodes.FixedWithNextNode;
import jdk.graal.compiler.nodes.NamedLocationIdentity;
import jdk.graal.compiler.nodes.NodeView;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.calc.MulNode;
import jdk.graal.compiler.nodes.extended.ArrayRangeWrite;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;
import jdk.graal.compiler.nodes.memory.FixedAccessNode;
import jdk.graal.compiler.nodes.memory.MemoryAccess;
import jdk.graal.compiler.nodes.memory.SingleMemoryKill;
import jdk.graal.compiler.nodes.memory.address.AddressNode;
import jdk.graal.compiler.nodes.memory.address.OffsetAddressNode;
import jdk.graal.compiler.nodes.spi.Lowerable;
import jdk.graal.compiler.nodes.spi.LoweringTool;
import org.graalvm.word.LocationIdentity;

@NodeInfo(size = NodeSize.SIZE_256, cycles = NodeCycles.CYCLES_UNKNOWN, allowedUsageTypes = {InputType.Memory})
@Node.NodeIntrinsicFactory
public class ObjectArrayCopyNode extends FixedAccessNode implements ArrayRangeWrite, MemoryAccess, SingleMemoryKill, Lowerable {

    public static final NodeClass<ObjectArrayCopyNode> TYPE = NodeClass.create(ObjectArrayCopyNode.class);

    // True when the ranges are known not to overlap; it also sets the sign of elementStride.
    private final boolean disjoint;

    // Byte size of one Object array slot, as reported by the meta-access provider; elementStride
    // is this value, negated for conjoint copies.
    private final int indexScale;
    private final int elementStride;

    @Node.Input private ValueNode sourceAddress;
    @Node.Input private ValueNode destinationAddress;
    @Node.Input private ValueNode length;
    // Optional tag passed unchanged to RawMemoryCopyNode; it is null when the first emitCopy
    // overload is used.
    private final Enum<?> variant;

    public static boolean emitCopy(GraphBuilderContext b, boolean disjoint, ValueNode src, ValueNode srcPos, ValueNode dst, ValueNode dstPos, ValueNode length) {
        return emitCopy(b, disjoint, src, srcPos, dst, dstPos, length, null);
    }

    public static boolean emitCopy(GraphBuilderContext b, boolean disjoint, ValueNode src, ValueNode srcPos, ValueNode dst, ValueNode dstPos, ValueNode length, Enum<?> variant) {
        return addCopyNode(b, disjoint, src, srcPos, dst, dstPos, length, variant);
    }

    private static boolean addCopyNode(
                    GraphBuilderContext b,
                    boolean disjoint,
                    ValueNode src,
                    ValueNode srcPos,
                    ValueNode dst,
                    ValueNode dstPos,
                    ValueNode length,
                    Enum<?> variant) {
        // Both addresses are object plus offset, so srcPos and dstPos are byte offsets from the
        // array objects, not element indices.
        OffsetAddressNode sourceAddress = new OffsetAddressNode(src, srcPos);
        OffsetAddressNode destinationAddress = new OffsetAddressNode(dst, dstPos);
        int arrayIndexScale = b.getMetaAccess().getArrayIndexScale(JavaKind.Object);
        int elementStride;
        OffsetAddressNode nodeAddress;
        if (disjoint) {
            elementStride = arrayIndexScale;
            nodeAddress = destinationAddress;
        } else {
            // Conjoint copies walk backwards from the end of the destination range.
            elementStride = -arrayIndexScale;
            // Example: with a 4-byte slot and length 10, lengthBytes is 40, so the node address
            // lies 40 bytes past dst+dstPos and the stride is -4.
            ValueNode lengthBytes = MulNode.create(length, ConstantNode.forLong(arrayIndexScale), NodeView.DEFAULT);
            nodeAddress = new OffsetAddressNode(destinationAddress, lengthBytes);
        }

        // The node's own address (the start or end of the range) can differ from
        // destinationAddress, which always holds the range start and is what the lowered copy
        // receives.
        b.add(new ObjectArrayCopyNode(disjoint, arrayIndexScale, elementStride, nodeAddress, sourceAddress, destinationAddress, length, NamedLocationIdentity.getArrayLocation(JavaKind.Object),
                        variant));
        // Returning true tells the graph builder that the added node handled the invocation.
        return true;
    }

    protected ObjectArrayCopyNode(boolean disjoint, int indexScale, int elementStride, AddressNode address, ValueNode sourceAddress, ValueNode destinationAddress, ValueNode length,
                    LocationIdentity locationIdentity, Enum<?> variant) {
        super(TYPE, address, locationIdentity, StampFactory.forVoid());
        this.disjoint = disjoint;
        this.indexScale = indexScale;
        this.elementStride = elementStride;
        this.sourceAddress = sourceAddress;
        this.destinationAddress = destinationAddress;
        this.length = length;
        this.variant = variant;
    }

    @Override
    public void lower(LoweringTool tool) {
        // At any other lowering stage the node is left unchanged.
        if (tool.getLoweringStage() == LoweringTool.StandardLoweringStage.LOW_TIER) {
            // The replacement receives the unsigned indexScale and the range-start destination, so
            // copy direction is left to RawMemoryCopyNode's disjoint flag.
            RawMemoryCopyNode cpy = graph().add(new RawMemoryCopyNode(disjoint, indexScale, sourceAddress, destinationAddress, length, getLocationIdentity(), variant));
            graph().replaceFixedWithFixed(this, cpy);
        }
    }

    // Calls to this method are compiled into an ObjectArrayCopyNode, and disjoint must be a
    // compile-time constant.
    @Node.NodeIntrinsic
    public static native void copyRawObjects(@Node.ConstantNodeParameter boolean disjoint, Object source, long srcOffset, Object dest, long destOffset, long length);

    @Override
    public LocationIdentity getKilledLocationIdentity() {
        // Kills only the Object array location chosen in addCopyNode, so accesses to other array
        // kinds are not ordered by this copy.
        return this.getLocationIdentity();
    }

    @Override
    public ValueNode getLength() {
        return length;
    }

    @Override
    public boolean writesObjectArray() {
        return true;
    }

    @Override
    public boolean isInitialization() {
        // The destination already held values, so this is an overwrite and not the first store
        // into fresh memory.
        return false;
    }

    @Override
    public int getElementStride() {
        // Negative for conjoint copies, which tells range-write users that the node address marks
        // the end of the range.
        return elementStride;
    }

    @Override
    public FixedNode preBarrierInsertionPosition() {
        // The pre-barrier and post-barrier positions are both this node.
        return this;
    }

    @Override
    public FixedWithNextNode postBarrierInsertionPosition() {
        return this;
    }

    @Override
    public boolean canNullCheck() {
        // The node does not serve as a null check on its inputs.
        return false;
    }
}
