/*
 * Fixed node that copies raw memory of a primitive element kind and emits its own LIR by passing
 * its flags and the operands of its three inputs to a LirEmitter. During graph building, the
 * plugins replace the copyRawMemory node intrinsics with this node, supplying a constant kind, a
 * disjoint flag and an optional mode. Constructors reduce the JavaKind to its size in bytes and
 * default the memory location to the kind's array location. The same location is reported as both
 * read and killed, and lastLocationAccess chains the node into the memory graph.
 */
package com.oracle.svm.enterprise.core.copying;

import jdk.vm.ci.meta.JavaKind;

import com.oracle.svm.enterprise.core.LirEmitter;
import com.oracle.svm.enterprise.core.RawMemoryCopyLIR;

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
import org.graalvm.word.LocationIdentity;

/**
 * Copies a block of raw memory of a primitive kind. The LIR for the copy is emitted through a
 * {@link LirEmitter}.
 */
@NodeInfo(size = NodeSize.SIZE_256, cycles = NodeCycles.CYCLES_UNKNOWN, allowedUsageTypes = InputType.Memory)
public class RawMemoryCopyNode extends FixedWithNextNode implements RawMemoryCopyLIR, MemoryAccess, SingleMemoryKill {

    public static final NodeClass<RawMemoryCopyNode> TYPE = NodeClass.create(RawMemoryCopyNode.class);

    private final boolean disjoint;
    /**
     * Size of one element of the kind, not a total length: JavaKind.Int gives 4, JavaKind.Long
     * gives 8.
     */
    private final int byteCount;
    /**
     * The three operands keep the order given and reach the emitter unchanged; the intrinsics name
     * them src, dst and bytes.
     */
    @Input private ValueNode firstOperand;
    @Input private ValueNode secondOperand;
    @Input private ValueNode thirdOperand;
    @OptionalInput(InputType.Memory) private MemoryKill lastLocationAccess;
    private LocationIdentity locationIdentity;
    /**
     * Null when built through a constructor without a mode; it is forwarded to the emitter as is.
     */
    private final Enum<?> mode;

    public RawMemoryCopyNode(@ConstantNodeParameter JavaKind kind, @ConstantNodeParameter boolean disjoint, ValueNode first, ValueNode second, ValueNode third) {
        // The default location is the array location for the kind, e.g. the int array location for
        // JavaKind.Int.
        this(kind, disjoint, first, second, third, NamedLocationIdentity.getArrayLocation(kind), null);
    }

    public RawMemoryCopyNode(@ConstantNodeParameter JavaKind kind, @ConstantNodeParameter boolean disjoint, ValueNode first, ValueNode second, ValueNode third, LocationIdentity identity) {
        this(kind, disjoint, first, second, third, identity, null);
    }

    public RawMemoryCopyNode(@ConstantNodeParameter JavaKind kind, @ConstantNodeParameter boolean disjoint, ValueNode first, ValueNode second, ValueNode third, Enum<?> mode) {
        this(kind, disjoint, first, second, third, NamedLocationIdentity.getArrayLocation(kind), mode);
    }

    public RawMemoryCopyNode(@ConstantNodeParameter JavaKind kind, @ConstantNodeParameter boolean disjoint, ValueNode first, ValueNode second, ValueNode third, LocationIdentity identity,
                    Enum<?> mode) {
        this(disjoint, kind.getByteCount(), first, second, third, identity, mode);
        // Checked only with assertions enabled, and only after the byte count has already been
        // taken from the kind.
        assert kind.isPrimitive() : "this node can only deal with primitive types";
    }

    /**
     * Lets subclasses pass the element size directly instead of a JavaKind.
     */
    protected RawMemoryCopyNode(@ConstantNodeParameter boolean disjoint, @ConstantNodeParameter int byteCount, ValueNode firstOperand, ValueNode secondOperand, ValueNode thirdOperand,
                    LocationIdentity locationIdentity, Enum<?> mode) {
        super(TYPE, StampFactory.forVoid());
        this.disjoint = disjoint;
        this.byteCount = byteCount;
        this.firstOperand = firstOperand;
        this.secondOperand = secondOperand;
        this.thirdOperand = thirdOperand;
        this.lastLocationAccess = null;
        this.locationIdentity = locationIdentity;
        this.mode = mode;
    }

    @Override
    public void emitLIR(NodeLIRBuilderTool tool, LirEmitter emitter) {
        // tool.operand maps each input node to the LIR value already generated for it.
        emitter.emitRawMemoryCopy(disjoint, byteCount, tool.operand(firstOperand), tool.operand(secondOperand), tool.operand(thirdOperand), mode);
    }

    /**
     * Intrinsic that is replaced by this node during graph building.
     */
    @NodeIntrinsic
    public static native void copyRawMemory(@ConstantNodeParameter JavaKind kind, @ConstantNodeParameter boolean disjoint, Word src, Word dst, Word bytes);

    /**
     * Overload with a constant mode enum, matched by CopyRawMemoryEnumPlugin.
     */
    @NodeIntrinsic
    public static native void copyRawMemory(@ConstantNodeParameter JavaKind kind, @ConstantNodeParameter boolean disjoint, Word src, Word dst, Word bytes, @ConstantNodeParameter Enum<?> mode);

    @Override
    public LocationIdentity getKilledLocationIdentity() {
        // Same identity as getLocationIdentity, so the copy kills exactly the location it
        // accesses.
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
    public void setLastLocationAccess(MemoryKill memoryKill) {
        // Updates usage lists before the field is overwritten.
        updateUsagesInterface(lastLocationAccess, memoryKill);
        lastLocationAccess = memoryKill;
    }
}
