/*
 * RawMemCopyNode is a fixed graph node that copies raw memory between two word addresses and has
 * no value of its own, only a memory effect. The public constructors derive the element byte size
 * from a primitive JavaKind, default the location identity to that kind's array location, and
 * delegate to the protected constructor, which RawObjectMemCopyNode's lowering also calls
 * directly. During LIR generation, generate passes the node's settings and operands to
 * emitRawCopy. For the memory graph, one location identity serves as both the accessed and the
 * killed location, and the last location access starts as null until setLastLocationAccess fills
 * it.
 */
package com.oracle.svm.enterprise.core.copying;

import com.oracle.svm.enterprise.core.EnterpriseSubstrateLIRGeneratorTool;
import com.oracle.svm.enterprise.core.EnterpriseSubstrateLIRLowerable;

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
import jdk.vm.ci.meta.JavaKind;

import org.graalvm.word.LocationIdentity;
import org.graalvm.word.impl.Word;

/**
 * Copies raw memory from a source address to a target address. The operands are not type checked.
 */
@NodeInfo(size = NodeSize.SIZE_256, cycles = NodeCycles.CYCLES_UNKNOWN, allowedUsageTypes = InputType.Memory)
public class RawMemCopyNode extends FixedWithNextNode implements EnterpriseSubstrateLIRLowerable, MemoryAccess, SingleMemoryKill {

    public static final NodeClass<RawMemCopyNode> TYPE = NodeClass.create(RawMemCopyNode.class);

    /**
     * Passed unchanged to emitRawCopy; RawObjectMemCopyNode creates this node with false when the
     * source and target ranges may overlap.
     */
    private final boolean disjoint;
    private final int elementByteSize;

    @Input private ValueNode source;
    @Input private ValueNode target;
    @Input private ValueNode length;

    /**
     * Starts as null in the constructor and changes only through setLastLocationAccess.
     */
    @OptionalInput(InputType.Memory) private MemoryKill lastLocationAccess;
    /**
     * Returned both as the accessed and as the killed location, so the copy orders against other
     * accesses of this one location.
     */
    private LocationIdentity locationIdentity;

    /**
     * Null unless a constructor taking a runtime-checked CPU feature was used; it is forwarded to
     * emitRawCopy as is.
     */
    private final Enum<?> runtimeCheckedCPUFeature;

    public RawMemCopyNode(@ConstantNodeParameter JavaKind elementKind, @ConstantNodeParameter boolean disjoint,
                    ValueNode source, ValueNode target, ValueNode length) {
        // The location defaults to the array location of the element kind, so a JavaKind.Int copy
        // kills the int array location, and no CPU feature is set.
        this(elementKind, disjoint, source, target, length, NamedLocationIdentity.getArrayLocation(elementKind), null);
    }

    public RawMemCopyNode(@ConstantNodeParameter JavaKind elementKind, @ConstantNodeParameter boolean disjoint,
                    ValueNode source, ValueNode target, ValueNode length, LocationIdentity locationIdentity) {
        this(elementKind, disjoint, source, target, length, locationIdentity, null);
    }

    public RawMemCopyNode(@ConstantNodeParameter JavaKind elementKind, @ConstantNodeParameter boolean disjoint,
                    ValueNode source, ValueNode target, ValueNode length,
                    Enum<?> runtimeCheckedCPUFeature) {
        this(elementKind, disjoint, source, target, length, NamedLocationIdentity.getArrayLocation(elementKind), runtimeCheckedCPUFeature);
    }

    public RawMemCopyNode(@ConstantNodeParameter JavaKind elementKind, @ConstantNodeParameter boolean disjoint,
                    ValueNode source, ValueNode target, ValueNode length, LocationIdentity locationIdentity,
                    Enum<?> runtimeCheckedCPUFeature) {
        // The kind becomes its byte count, so JavaKind.Long gives 8. The assert follows the
        // delegation because this(...) has to be the first statement.
        this(disjoint, elementKind.getByteCount(), source, target, length, locationIdentity, runtimeCheckedCPUFeature);
        assert elementKind.isPrimitive() : "this node can only deal with primitive types";
    }

    /**
     * Takes the byte size directly instead of a JavaKind, so RawObjectMemCopyNode can pass the
     * reference slot size without going through the primitive-only assert.
     */
    protected RawMemCopyNode(@ConstantNodeParameter boolean disjoint, @ConstantNodeParameter int elementByteSize, ValueNode source,
                    ValueNode target, ValueNode length, LocationIdentity locationIdentity,
                    Enum<?> runtimeCheckedCPUFeature) {
        super(TYPE, StampFactory.forVoid());
        this.disjoint = disjoint;
        this.elementByteSize = elementByteSize;
        this.source = source;
        this.target = target;
        this.length = length;
        this.lastLocationAccess = null;
        this.locationIdentity = locationIdentity;
        this.runtimeCheckedCPUFeature = runtimeCheckedCPUFeature;
    }

    @Override
    public void generate(NodeLIRBuilderTool builder, EnterpriseSubstrateLIRGeneratorTool tool) {
        // Each input is fetched with builder.operand, so source, target and length must already
        // have LIR operands when this node is emitted.
        tool.emitRawCopy(disjoint, elementByteSize, builder.operand(source), builder.operand(target), builder.operand(length), runtimeCheckedCPUFeature);
    }

    /**
     * Calls to this native method are replaced by a RawMemCopyNode built through the constructor
     * whose parameters match the call, here with the default location and no CPU feature.
     */
    @NodeIntrinsic
    public static native void copyRawMemory(@ConstantNodeParameter JavaKind elementKind, @ConstantNodeParameter boolean disjoint, Word source, Word target,
                    Word length);

    @NodeIntrinsic
    public static native void copyRawMemory(@ConstantNodeParameter JavaKind elementKind, @ConstantNodeParameter boolean disjoint, Word source, Word target,
                    Word length, @ConstantNodeParameter Enum<?> runtimeCheckedCPUFeature);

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
        // Usage edges move from the old memory kill to the new one before the field is
        // overwritten, so the graph's usage lists stay consistent.
        updateUsagesInterface(lastLocationAccess, lla);
        lastLocationAccess = lla;
    }

}
