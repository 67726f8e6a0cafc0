/*
 * Address node created by AMD64ImageHeapAddressOptimizationPhase for an image heap object constant
 * plus an optional scaled index and displacement. generate lowers it to an AMD64AddressValue whose
 * base is the heap base register. Its displacement is the node's own displacement plus the
 * constant's address displacement, annotated with the constant. There is no base ValueNode, so
 * getBase, getIndex and getMaxConstantDisplacement throw, and code that inspects generic address
 * parts must not reach this node.
 */
package com.oracle.svm.enterprise.core.amd64;

import com.oracle.svm.core.ReservedRegisters;
import com.oracle.svm.core.graal.amd64.SubstrateAMD64Backend;
import com.oracle.svm.core.graal.meta.SharedConstantReflectionProvider;
import com.oracle.svm.core.meta.SubstrateObjectConstant;
import com.oracle.svm.core.util.VMError;

import jdk.vm.ci.code.RegisterValue;
import jdk.vm.ci.meta.AllocatableValue;
import jdk.vm.ci.meta.Value;

import jdk.graal.compiler.core.common.LIRKind;
import jdk.graal.compiler.core.common.Stride;
import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.lir.amd64.AMD64AddressValue;
import jdk.graal.compiler.lir.gen.LIRGeneratorTool;
import jdk.graal.compiler.nodeinfo.NodeInfo;
import jdk.graal.compiler.nodes.NodeView;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.memory.address.AddressNode;
import jdk.graal.compiler.nodes.spi.LIRLowerable;
import jdk.graal.compiler.nodes.spi.NodeLIRBuilderTool;

/**
 * Address of an image heap constant, expressed relative to the heap base register:
 *
 * <ul>
 * <li>{@code heapBase + constantOffset + scaledIndex}
 * </ul>
 */
@NodeInfo
class ImageHeapAddressNode extends AddressNode implements LIRLowerable {

    public static final NodeClass<ImageHeapAddressNode> TYPE = NodeClass.create(ImageHeapAddressNode.class);
    private final SubstrateObjectConstant constant;
    /**
     * The index may be null when the address has none, and it is the node's only graph input,
     * since the constant is a plain field.
     */
    @OptionalInput private ValueNode index;
    private final Stride stride;
    private final int displacement;

    protected ImageHeapAddressNode(SubstrateObjectConstant constant, ValueNode index, Stride stride, int displacement) {
        super(TYPE);
        this.constant = constant;
        this.index = index;
        this.stride = stride;
        this.displacement = displacement;
    }

    @Override
    public void generate(NodeLIRBuilderTool generator) {
        LIRGeneratorTool gen = generator.getLIRGeneratorTool();
        SharedConstantReflectionProvider constantReflection = (SharedConstantReflectionProvider) gen.getProviders().getConstantReflection();
        RegisterValue base = ReservedRegisters.singleton().getHeapBaseRegister().asValue();
        // A missing index becomes Value.ILLEGAL, which means no index register.
        AllocatableValue indexValue = index == null ? Value.ILLEGAL : gen.asAllocatable(generator.operand(index));
        LIRKind addrKind = gen.getLIRKind(stamp(NodeView.DEFAULT));
        // With a node displacement of 16 and a constant displacement D, the final displacement is
        // 16 + D, attached to the constant's annotation.
        AMD64AddressValue value = new AMD64AddressValue(addrKind, base, indexValue, stride, displacement + SubstrateAMD64Backend.addressDisplacement(constant, constantReflection),
                        SubstrateAMD64Backend.addressDisplacementAnnotation(constant));
        generator.setResult(this, value);
    }

    @Override
    public ValueNode getBase() {
        // There is no base node, because the heap base register takes its place during lowering.
        throw VMError.shouldNotReachHere();
    }

    @Override
    public ValueNode getIndex() {
        throw VMError.shouldNotReachHere();
    }

    @Override
    public long getMaxConstantDisplacement() {
        throw VMError.shouldNotReachHere();
    }
}
