/*
 * Array equality node that lowers to emitArrayEquals. A separate base offset is derived for each
 * array, through ArrayBaseOffsets, from the stamp its input had at construction.
 */
package com.oracle.svm.enterprise.core.guardhoisting;

import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.MetaAccessProvider;
import jdk.vm.ci.meta.Value;

import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodeinfo.NodeCycles;
import jdk.graal.compiler.nodeinfo.NodeInfo;
import jdk.graal.compiler.nodeinfo.NodeSize;
import jdk.graal.compiler.nodes.NodeView;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.spi.NodeLIRBuilderTool;
import jdk.graal.compiler.replacements.nodes.ArrayEqualsNode;

@NodeInfo(cycles = NodeCycles.CYCLES_UNKNOWN, size = NodeSize.SIZE_128)
public final class ArrayEqualsLIRNode extends ArrayEqualsNode {
    public static final NodeClass<ArrayEqualsLIRNode> TYPE = NodeClass.create(ArrayEqualsLIRNode.class);
    /**
     * Taken from the inputs in the constructor and used only during LIR generation to look up base
     * offsets. Both stamps must therefore describe array types.
     */
    private final Stamp arrayStamp;
    private final Stamp otherArrayStamp;

    public ArrayEqualsLIRNode(ValueNode array1, ValueNode array2, ValueNode length, JavaKind kind) {
        super(TYPE, array1, array2, length, kind);
        this.arrayStamp = array1.stamp(NodeView.DEFAULT);
        this.otherArrayStamp = array2.stamp(NodeView.DEFAULT);
    }

    /**
     * Gets meta access from the LIR generator and derives one offset per array. It then emits the
     * comparison over length elements of the given kind and records the emitted value as this
     * node's result.
     */
    protected void generateArrayEquals(NodeLIRBuilderTool nodeValueMap) {
        MetaAccessProvider metaAccess = nodeValueMap.getLIRGeneratorTool().getMetaAccess();
        int array1BaseOffset = ArrayBaseOffsets.arrayBaseOffset(metaAccess, arrayStamp);
        int array2BaseOffset = ArrayBaseOffsets.arrayBaseOffset(metaAccess, otherArrayStamp);
        Value result = nodeValueMap.getLIRGeneratorTool().emitArrayEquals(kind, array1BaseOffset, array2BaseOffset, nodeValueMap.operand(array1), nodeValueMap.operand(array2),
                        nodeValueMap.operand(length), false);
        nodeValueMap.setResult(this, result);
    }
}
