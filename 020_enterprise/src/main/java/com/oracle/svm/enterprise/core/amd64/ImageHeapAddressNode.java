/*
 * Builds a memory address for an object in the image heap, formed from the reserved heap base
 * register, an optional index scaled by a stride, and a fixed displacement. During LIR generation,
 * the object's offset from the heap base is added to that displacement, so the result is a single
 * AMD64 address operand and the object itself is never loaded into a register. The node answers
 * none of the usual base, index or displacement queries, so address code that relies on those
 * queries must not be given it.
 */
package com.oracle.svm.enterprise.core.amd64;

import com.oracle.svm.core.ReservedRegisters;
import com.oracle.svm.core.graal.amd64.SubstrateAMD64Backend;
import com.oracle.svm.core.meta.SubstrateObjectConstant;
import com.oracle.svm.core.util.VMError;

import jdk.graal.compiler.core.common.LIRKind;
import jdk.graal.compiler.core.common.Stride;
import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.lir.amd64.AMD64AddressValue;
import jdk.graal.compiler.lir.gen.LIRGeneratorTool;
import jdk.graal.compiler.nodeinfo.NodeInfo;
import jdk.graal.compiler.nodes.NodeView;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.memory.address.AddressNode;
import jdk.graal.compiler.nodes.spi.LIRLowerable;
import jdk.graal.compiler.nodes.spi.NodeLIRBuilderTool;
import jdk.vm.ci.code.RegisterValue;
import jdk.vm.ci.meta.AllocatableValue;
import jdk.vm.ci.meta.ConstantReflectionProvider;
import jdk.vm.ci.meta.Value;

@NodeInfo
class ImageHeapAddressNode extends AddressNode implements LIRLowerable {

    /**
     * Node class descriptor that the graph framework needs for every node type.
     */
    public static final NodeClass<ImageHeapAddressNode> TYPE = NodeClass.create(ImageHeapAddressNode.class);

    private final SubstrateObjectConstant baseConstant;
    /**
     * May be null, in which case the address has no index register.
     */
    @Node.OptionalInput private ValueNode index;
    private final Stride stride;
    private final int displacement;

    protected ImageHeapAddressNode(SubstrateObjectConstant object, ValueNode index, Stride stride, int displacement) {
        super(TYPE);
        this.baseConstant = object;
        this.index = index;
        this.stride = stride;
        this.displacement = displacement;
    }

    @Override
    public void generate(NodeLIRBuilderTool generator) {
        LIRGeneratorTool tool = generator.getLIRGeneratorTool();
        ConstantReflectionProvider constantReflection = tool.getConstantReflection();
        RegisterValue heapBase = ReservedRegisters.singleton().getHeapBaseRegister().asValue();
        // A null index becomes Value.ILLEGAL, so the operand is just heap base plus displacement.
        AllocatableValue idx = (index == null ? Value.ILLEGAL : tool.asAllocatable(generator.operand(index)));
        LIRKind kind = tool.getLIRKind(stamp(NodeView.DEFAULT));
        // The final displacement adds the constant's offset from the heap base: a displacement of
        // 16 on an object at offset 4096 gives 4112. The backend's annotation for the constant is
        // attached to the same operand.
        generator.setResult(this, new AMD64AddressValue(kind, heapBase, idx, stride, displacement + SubstrateAMD64Backend.addressDisplacement(baseConstant, constantReflection),
                        SubstrateAMD64Backend.addressDisplacementAnnotation(baseConstant)));
    }

    @Override
    public ValueNode getBase() {
        // The base is a reserved register combined with a constant rather than a ValueNode, so
        // there is no node to return.
        throw VMError.shouldNotReachHereAtRuntime();
    }

    @Override
    public ValueNode getIndex() {
        throw VMError.shouldNotReachHereAtRuntime();
    }

    @Override
    public long getMaxConstantDisplacement() {
        throw VMError.shouldNotReachHereAtRuntime();
    }

}
