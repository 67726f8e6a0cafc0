/*
 * Graph node that emits a raw memory copy directly as LIR, without a call. generate passes the
 * disjoint flag, element size, operands for source, destination and length, and an optional
 * variant to a LirAtomicEmitter. Every constructor ends in the protected one that takes the
 * element size in bytes. The kind-based constructors derive that size from the JavaKind and,
 * unless given a location, use the kind's array location. The copyRawMemory intrinsics create this
 * node from Word arguments. One location identity serves as both the read and the killed location,
 * and lastLocationAccess links the node into the memory graph.
 */
package com.oracle.svm.enterprise.core.copying;

import com.oracle.svm.enterprise.core.LirAtomicEmitter;
import com.oracle.svm.enterprise.core.LirEmitterLowerable;

import jdk.graal.compiler.core.common.type.StampFactory;
import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodeinfo.InputType;
import jdk.graal.compiler.nodeinfo.NodeCycles;
import jdk.graal.compiler.nodeinfo.NodeInfo;
import jdk.graal.compiler.nodeinfo.NodeSize;
import jdk.graal.compiler.nodes.FixedWithNextNode;
import jdk.graal.compiler.nodes.NamedLocationIdentity;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.memory.MemoryAccess;
import jdk.graal.compiler.nodes.memory.MemoryKill;
import jdk.graal.compiler.nodes.memory.SingleMemoryKill;
import jdk.graal.compiler.nodes.spi.NodeLIRBuilderTool;
import jdk.graal.compiler.word.Word;
import jdk.vm.ci.meta.JavaKind;

import org.graalvm.word.LocationIdentity;

/**
 * This node produces LIR code to perform a raw memory copy operation.
 */
@NodeInfo(size = NodeSize.SIZE_256, cycles = NodeCycles.CYCLES_UNKNOWN, allowedUsageTypes = {InputType.Memory})
public class RawMemCopyNode extends FixedWithNextNode implements LirEmitterLowerable, MemoryAccess, SingleMemoryKill {

    public static final NodeClass<RawMemCopyNode> TYPE = NodeClass.create(RawMemCopyNode.class);

    private final boolean disjoint;
    // Width of one element in bytes, taken from JavaKind.getByteCount, for example 4 for Int and 8
    // for Long.
    private final int elementSize;

    @Input private ValueNode source;
    @Input private ValueNode destination;
    @Input private ValueNode length;
    @OptionalInput(InputType.Memory) private MemoryKill lastLocationAccess;

    // Reported both as the location read and as the location killed, so the copy is modeled as
    // touching a single location.
    private LocationIdentity locationIdentity;
    // Passed unchanged to the emitter; null when a constructor without a variant is used.
    private final Enum<?> variant;

    public RawMemCopyNode(@ConstantNodeParameter JavaKind kind, @ConstantNodeParameter boolean disjoint, ValueNode source, ValueNode destination, ValueNode length) {
        // Without an explicit location, the copy is modeled as touching the array location of the
        // element kind, and it has no variant.
        this(kind, disjoint, source, destination, length, NamedLocationIdentity.getArrayLocation(kind), null);
    }

    public RawMemCopyNode(@ConstantNodeParameter JavaKind kind, @ConstantNodeParameter boolean disjoint, ValueNode source, ValueNode destination, ValueNode length,
                    LocationIdentity locationIdentity) {
        this(kind, disjoint, source, destination, length, locationIdentity, null);
    }

    public RawMemCopyNode(@ConstantNodeParameter JavaKind kind, @ConstantNodeParameter boolean disjoint, ValueNode source, ValueNode destination, ValueNode length,
                    Enum<?> variant) {
        this(kind, disjoint, source, destination, length, NamedLocationIdentity.getArrayLocation(kind), variant);
    }

    public RawMemCopyNode(@ConstantNodeParameter JavaKind kind, @ConstantNodeParameter boolean disjoint, ValueNode source, ValueNode destination, ValueNode length,
                    LocationIdentity locationIdentity, Enum<?> variant) {
        // The primitive check follows the delegation because Java requires this() to come first in
        // a constructor.
        this(disjoint, kind.getByteCount(), source, destination, length, locationIdentity, variant);
        assert kind.isPrimitive() : "this node can only deal with primitive types";
    }

    protected RawMemCopyNode(@ConstantNodeParameter boolean disjoint, @ConstantNodeParameter int elementSize, ValueNode source, ValueNode destination, ValueNode length,
                    LocationIdentity locationIdentity, Enum<?> variant) {
        super(TYPE, StampFactory.forVoid());
        this.disjoint = disjoint;
        this.elementSize = elementSize;
        this.source = source;
        this.destination = destination;
        this.length = length;
        // The memory input starts empty and is filled in later through setLastLocationAccess.
        this.lastLocationAccess = null;
        this.locationIdentity = locationIdentity;
        this.variant = variant;
    }

    @Override
    public void generate(NodeLIRBuilderTool gen, LirAtomicEmitter lirEmitter) {
        // The node's own inputs are converted to LIR operands here; the emitter produces the
        // actual copy code.
        lirEmitter.emit(disjoint, elementSize, gen.operand(source), gen.operand(destination), gen.operand(length), variant);
    }

    // Snippet code calls this with Word values, and it is replaced by a RawMemCopyNode built by
    // the matching kind-based constructor.
    @NodeIntrinsic
    public static native void copyRawMemory(@ConstantNodeParameter JavaKind elementKind, @ConstantNodeParameter boolean disjoint, Word source, Word destination, Word length);

    // Same as the other intrinsic, but passes a constant variant through to the emitter.
    @NodeIntrinsic
    public static native void copyRawMemory(@ConstantNodeParameter JavaKind elementKind, @ConstantNodeParameter boolean disjoint, Word source, Word destination, Word length,
                    @ConstantNodeParameter Enum<?> variant);

    // The killed location equals the read location, so memory accesses to that location are
    // ordered with respect to this copy.
    @Override
    public LocationIdentity getKilledLocationIdentity() {
        return locationIdentity;
    }

    @Override
    public LocationIdentity getLocationIdentity() {
        return locationIdentity;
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

}
