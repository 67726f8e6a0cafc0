/*
 * Builds an AMD64 address whose LIR form depends on its inputs and flags: with neither base nor
 * index it is a plain displacement address, and when fenced it is the ordinary address preceded by
 * an LFENCE. Otherwise a MaskingLIROp computes the address into a fresh register using the mask.
 * In that masking case the result takes that register as its index and uses either the heap base
 * or fallbackBase as its base, so a base value stays an input of the access.
 */
package com.oracle.svm.enterprise.core.amd64;

import jdk.graal.compiler.core.amd64.AMD64AddressNode;
import jdk.graal.compiler.core.amd64.AMD64CompressAddressLowering;
import jdk.graal.compiler.core.common.LIRKind;
import jdk.graal.compiler.core.common.Stride;
import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.lir.Variable;
import jdk.graal.compiler.lir.amd64.AMD64AddressValue;
import jdk.graal.compiler.lir.amd64.AMD64LFenceOp;
import jdk.graal.compiler.lir.gen.LIRGeneratorTool;
import jdk.graal.compiler.nodeinfo.InputType;
import jdk.graal.compiler.nodeinfo.NodeInfo;
import jdk.graal.compiler.nodes.NodeView;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.extended.ValueAnchorNode;
import jdk.graal.compiler.nodes.spi.LIRLowerable;
import jdk.graal.compiler.nodes.spi.NodeLIRBuilderTool;
import jdk.vm.ci.amd64.AMD64Kind;
import jdk.vm.ci.code.CodeUtil;
import jdk.vm.ci.meta.AllocatableValue;
import jdk.vm.ci.meta.Value;

@NodeInfo
public class MaskingAddressNode extends AMD64AddressNode implements LIRLowerable {

    public static final NodeClass<MaskingAddressNode> TYPE = NodeClass.create(MaskingAddressNode.class);
    /**
     * Used only on the masking path, as the base of the result when base is not the heap base
     * node.
     */
    @Node.Input private ValueNode fallbackBase;
    /** Low-bit mask; mask + 1 is a power of two. */
    private final long mask;
    private final boolean fenced;
    /**
     * Anchor input that ties the node to a ValueAnchorNode in the graph; generate never reads it.
     */
    @Node.Input(InputType.Anchor) private ValueAnchorNode anchor;

    public MaskingAddressNode(ValueNode base, ValueNode index, ValueNode fallbackBase, long mask, int displacement, Stride stride, boolean fenced, ValueAnchorNode anchor) {
        super(TYPE, base, index, stride);
        this.displacement = displacement;
        this.mask = mask;
        this.fallbackBase = fallbackBase;
        this.fenced = fenced;
        this.anchor = anchor;
        // For example, mask 0xFFF gives 0x1000 and passes; mask 0 is rejected separately because 0
        // + 1 = 1 is also a power of two.
        assert CodeUtil.isPowerOf2(mask + 1) && mask != 0;
    }

    @Override
    public void generate(NodeLIRBuilderTool tool) {
        LIRGeneratorTool gen = tool.getLIRGeneratorTool();
        boolean baseIsHeapBase = base instanceof AMD64CompressAddressLowering.HeapBaseNode;

        AllocatableValue baseValue = base == null ? Value.ILLEGAL : gen.asAllocatable(tool.operand(base));
        AllocatableValue indexValue = index == null ? Value.ILLEGAL : gen.asAllocatable(tool.operand(index));

        AllocatableValue derivedBase = null;
        if (index != null) {
            // A stride-1 index may itself be a derived reference, so its base is carried over; a
            // scaled index adds no base if it is a plain value and ILLEGAL otherwise.
            if (stride.equals(Stride.S1)) {
                derivedBase = LIRKind.derivedBaseFromValue(indexValue);
            } else if (LIRKind.isValue(indexValue)) {
                derivedBase = null;
            } else {
                derivedBase = Value.ILLEGAL;
            }
        }
        LIRKind kind = LIRKind.combineDerived(gen.getLIRKind(stamp(NodeView.DEFAULT)), base == null ? null : LIRKind.derivedBaseFromValue(baseValue), derivedBase);
        if (base == null && index == null) {
            tool.setResult(this, new AMD64AddressValue(kind, baseValue, indexValue, stride, displacement));
        } else if (fenced) {
            // The fence is emitted before the address is used, so the address keeps its original
            // base, index, stride and displacement.
            gen.append(new AMD64LFenceOp());
            tool.setResult(this, new AMD64AddressValue(kind, baseValue, indexValue, stride, displacement));
        } else {
            Variable tmpBase = gen.newVariable(LIRKind.unknownReference(AMD64Kind.QWORD));
            Variable address = gen.newVariable(LIRKind.unknownReference(AMD64Kind.QWORD));
            gen.append(new MaskingLIROp(address, baseValue, indexValue, tmpBase, displacement, stride, mask, baseIsHeapBase));
            // force dependency to heapbase
            AllocatableValue valuePlusDependency;
            if (baseIsHeapBase) {
                valuePlusDependency = gen.asAllocatable(tool.operand(base));
            } else {
                valuePlusDependency = gen.asAllocatable(tool.operand(fallbackBase));
            }
            // Stride and displacement were handed to MaskingLIROp, so the result uses stride 1 and
            // displacement 0 over the computed address.
            tool.setResult(this, new AMD64AddressValue(kind, valuePlusDependency, address, Stride.S1, 0));
        }
    }

}
