package com.oracle.svm.enterprise.core.guardhoisting;

import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.MetaAccessProvider;
import jdk.vm.ci.meta.Value;

import org.graalvm.compiler.core.common.type.Stamp;
import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.nodeinfo.NodeCycles;
import org.graalvm.compiler.nodeinfo.NodeInfo;
import org.graalvm.compiler.nodeinfo.NodeSize;
import org.graalvm.compiler.nodes.NodeView;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.spi.NodeLIRBuilderTool;
import org.graalvm.compiler.replacements.nodes.ArrayCompareToNode;

/**
 * Size and cycle estimates are fixed at the 1024 class rather than depending on the array lengths.
 */
@NodeInfo(cycles = NodeCycles.CYCLES_1024, size = NodeSize.SIZE_1024)
public final class ArrayCompareToLIRNode extends ArrayCompareToNode {
    public static final NodeClass<ArrayCompareToLIRNode> TYPE = NodeClass.create(ArrayCompareToLIRNode.class);
    private final Stamp arrayStamp;
    private final Stamp otherArrayStamp;

    public ArrayCompareToLIRNode(ValueNode array1, ValueNode array2, ValueNode length1, ValueNode length2, JavaKind kind1, JavaKind kind2) {
        super(TYPE, array1, array2, length1, length2, kind1, kind2);
        // The stamps are captured at construction; LIR generation later reads their array types to
        // find the base offsets.
        this.arrayStamp = array1.stamp(NodeView.DEFAULT);
        this.otherArrayStamp = array2.stamp(NodeView.DEFAULT);
    }

    protected void generateArrayCompareTo(NodeLIRBuilderTool nodeValueMap) {
        MetaAccessProvider metaAccess = nodeValueMap.getLIRGeneratorTool().getMetaAccess();
        // Each array gets its own base offset, because the two element kinds may differ.
        int array1BaseOffset = ArrayBaseOffsets.arrayBaseOffset(metaAccess, arrayStamp);
        int array2BaseOffset = ArrayBaseOffsets.arrayBaseOffset(metaAccess, otherArrayStamp);
        Value result = nodeValueMap.getLIRGeneratorTool().emitArrayCompareTo(kind1, kind2, array1BaseOffset, array2BaseOffset, nodeValueMap.operand(array1), nodeValueMap.operand(array2),
                        nodeValueMap.operand(length1), nodeValueMap.operand(length2));
        nodeValueMap.setResult(this, result);
    }
}
