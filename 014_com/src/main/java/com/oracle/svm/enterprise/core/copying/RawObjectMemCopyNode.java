/*
 * RawObjectMemCopyNode copies object references as raw memory from one object plus offset to
 * another. intrinsify runs during graph building: it wraps both object and offset pairs in
 * OffsetAddressNodes, works out the element stride and the address where writing starts, and adds
 * the node. Through ArrayRangeWrite, barrier insertion sees an object array write of the given
 * length and stride, with both barrier positions at the node itself. Lowering in the low tier
 * swaps it for a RawMemCopyNode with the same disjoint flag, element size, addresses, length,
 * location and CPU feature.
 */
package com.oracle.svm.enterprise.core.copying;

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
import jdk.vm.ci.meta.JavaKind;

import org.graalvm.word.LocationIdentity;

/**
 * Copies object references as raw memory from a source object offset to a target object offset.
 * In the low tier it is lowered to a {@link RawMemCopyNode}.
 */
@Node.NodeIntrinsicFactory
@NodeInfo(size = NodeSize.SIZE_256, cycles = NodeCycles.CYCLES_UNKNOWN, allowedUsageTypes = InputType.Memory)
public class RawObjectMemCopyNode extends FixedAccessNode implements ArrayRangeWrite, MemoryAccess, SingleMemoryKill, Lowerable {

    public static final NodeClass<RawObjectMemCopyNode> TYPE = NodeClass.create(RawObjectMemCopyNode.class);

    private final boolean disjoint;
    private final int elementByteSize;
    /**
     * Signed byte step between written slots, which is positive when disjoint and negative
     * otherwise. For example, a scale of 8 gives 8 or -8.
     */
    private final int elementStride;

    @Input private ValueNode source;
    @Input private ValueNode target;
    @Input private ValueNode length;

    /**
     * Null when the node comes from the intrinsify overload that has no CPU feature parameter.
     */
    private final Enum<?> runtimeCheckedCPUFeature;

    public static boolean intrinsify(GraphBuilderContext b, boolean disjoint, ValueNode src, ValueNode srcOffset, ValueNode dest, ValueNode destOffset, ValueNode length) {
        // Delegates with a null CPU feature.
        return intrinsify(b, disjoint, src, srcOffset, dest, destOffset, length, null);
    }

    public static boolean intrinsify(GraphBuilderContext b, boolean disjoint, ValueNode src, ValueNode srcOffset, ValueNode dest, ValueNode destOffset, ValueNode length,
                    Enum<?> runtimeCheckCPUFeature) {
        return createObjectRawMemCopyNode(b, disjoint, src, srcOffset, dest, destOffset, length, runtimeCheckCPUFeature);
    }

    private static boolean createObjectRawMemCopyNode(GraphBuilderContext b, boolean disjoint, ValueNode src, ValueNode srcOffset, ValueNode dest,
                    ValueNode destOffset, ValueNode length, Enum<?> runtimeCheckCPUFeature) {
        OffsetAddressNode source = new OffsetAddressNode(src, srcOffset);
        OffsetAddressNode target = new OffsetAddressNode(dest, destOffset);

        // The byte size of one reference slot in an object array serves as both the element byte
        // size and the magnitude of the stride.
        int arrayIndexScale = b.getMetaAccess().getArrayIndexScale(JavaKind.Object);
        int elementStride;
        AddressNode writeStartAddress;
        if (disjoint) {
            elementStride = arrayIndexScale;
            writeStartAddress = target;
        } else {
            /*
             * Possibly overlapping regions are written in decreasing order, so the write range
             * starts at the end of the target range.
             */
            elementStride = -arrayIndexScale;
            // The end of the target range is length times the slot size past the target. For
            // example, 3 elements with a 4-byte slot start the write range 12 bytes after the
            // target address.
            ValueNode offset = MulNode.create(length, ConstantNode.forLong(arrayIndexScale), NodeView.DEFAULT);
            writeStartAddress = new OffsetAddressNode(target, offset);
        }
        // The write start address becomes the FixedAccessNode address seen by barrier insertion.
        // source and target are kept as separate inputs, because lowering needs the real copy
        // start addresses.
        b.add(new RawObjectMemCopyNode(disjoint, arrayIndexScale, elementStride, writeStartAddress, source, target, length, NamedLocationIdentity.getArrayLocation(JavaKind.Object),
                        runtimeCheckCPUFeature));
        // Returning true tells the graph builder that the call has been replaced by the added
        // node.
        return true;
    }

    protected RawObjectMemCopyNode(boolean disjoint, int elementByteSize, int elementStride, AddressNode writeStartAddress, ValueNode source, ValueNode target, ValueNode length,
                    LocationIdentity locationIdentity, Enum<?> runtimeCheckedCPUFeature) {
        super(TYPE, writeStartAddress, locationIdentity, StampFactory.forVoid());
        this.disjoint = disjoint;
        this.elementByteSize = elementByteSize;
        this.elementStride = elementStride;
        this.source = source;
        this.target = target;
        this.length = length;
        this.runtimeCheckedCPUFeature = runtimeCheckedCPUFeature;
    }

    @Override
    public void lower(LoweringTool tool) {
        // In any other stage the node stays in the graph unchanged, so it still appears as an
        // object array range write while earlier phases run.
        if (tool.getLoweringStage() == LoweringTool.StandardLoweringStage.LOW_TIER) {
            // The stride and write start address are dropped here. RawMemCopyNode needs only the
            // element byte size, the copy start addresses and the length.
            RawMemCopyNode rawCopy = graph().add(new RawMemCopyNode(disjoint, elementByteSize, source, target, length, getLocationIdentity(), runtimeCheckedCPUFeature));
            graph().replaceFixedWithFixed(this, rawCopy);
        }
    }

    @NodeIntrinsic
    public static native void copyRawObjects(@ConstantNodeParameter boolean disjoint, Object src, long srcOffset, Object dest, long destOffset, long length);

    @Override
    public LocationIdentity getKilledLocationIdentity() {
        return getLocationIdentity();
    }

    @Override
    public ValueNode getLength() {
        return length;
    }

    /**
     * Reports the range as reference slots, so barrier insertion treats the copy as writing object
     * references.
     */
    @Override
    public boolean writesObjectArray() {
        return true;
    }

    @Override
    public boolean isInitialization() {
        // Reports the copy as an overwrite of existing slots, not an initializing store.
        return false;
    }

    @Override
    public int getElementStride() {
        return elementStride;
    }

    @Override
    public FixedNode preBarrierInsertionPosition() {
        // Both the pre and post barriers are anchored at this node, so they sit right before and
        // after the copy in the fixed control flow.
        return this;
    }

    @Override
    public FixedWithNextNode postBarrierInsertionPosition() {
        return this;
    }

    @Override
    public boolean canNullCheck() {
        // This access cannot be used as an implicit null check.
        return false;
    }
}
