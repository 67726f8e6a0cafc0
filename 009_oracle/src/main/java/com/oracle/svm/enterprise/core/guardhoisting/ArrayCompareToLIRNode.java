/*
 * Array compareTo node that lowers to the LIR generator's emitArrayCompareTo. Each array's base
 * offset is computed through ArrayBaseOffsets from the stamp its input had when the node was
 * built. The stamps are resolved to offsets only at LIR generation time.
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
import jdk.graal.compiler.replacements.nodes.ArrayCompareToNode;

@NodeInfo(cycles = NodeCycles.CYCLES_1024, size = NodeSize.SIZE_1024)
public final class ArrayCompareToLIRNode extends ArrayCompareToNode {
    public static final NodeClass<ArrayCompareToLIRNode> TYPE = NodeClass.create(ArrayCompareToLIRNode.class);
    /**
     * Captured once in the constructor, so later stamp changes on array1 or array2 are not seen.
     * Both must describe array types for the offset lookup to hold.
     */
    private final Stamp arrayStamp;
    private final Stamp otherArrayStamp;

    public ArrayCompareToLIRNode(ValueNode array1, ValueNode array2, ValueNode length1, ValueNode length2, JavaKind kind1, JavaKind kind2) {
        super(TYPE, array1, array2, length1, length2, kind1, kind2);
        this.arrayStamp = array1.stamp(NodeView.DEFAULT);
        this.otherArrayStamp = array2.stamp(NodeView.DEFAULT);
    }

    /**
     * Resolves both base offsets and passes them to the generator along with both kinds and the
     * LIR operands of both arrays and both lengths. The emitted value is then bound as this node's
     * result.
     */
    protected void generateArrayCompareTo(NodeLIRBuilderTool nodeValueMap) {
        MetaAccessProvider metaAccess = nodeValueMap.getLIRGeneratorTool().getMetaAccess();
        int array1BaseOffset = ArrayBaseOffsets.arrayBaseOffset(metaAccess, arrayStamp);
        int array2BaseOffset = ArrayBaseOffsets.arrayBaseOffset(metaAccess, otherArrayStamp);
        Value result = nodeValueMap.getLIRGeneratorTool().emitArrayCompareTo(kind1, kind2, array1BaseOffset, array2BaseOffset, nodeValueMap.operand(array1), nodeValueMap.operand(array2),
                        nodeValueMap.operand(length1), nodeValueMap.operand(length2));
        nodeValueMap.setResult(this, result);
    }
}
