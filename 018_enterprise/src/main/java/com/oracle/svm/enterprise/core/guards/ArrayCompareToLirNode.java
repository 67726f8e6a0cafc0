/*
 * Lowers a lexicographic compare of two arrays into a LIR compare-to instruction. The base offset
 * for each array comes from the stamp its input had when the node was built. The constructor
 * records both stamps. generateArrayCompareTo, which the inherited LIR generation calls, turns
 * each stamp into an offset through ArrayBaseOffsets. It passes both offsets, the element kinds
 * and the four operands to the LIR generator.
 */
package com.oracle.svm.enterprise.core.guards;

import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.MetaAccessProvider;

import com.oracle.svm.enterprise.core.guardhoisting.ArrayBaseOffsets;
import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodeinfo.NodeCycles;
import jdk.graal.compiler.nodeinfo.NodeInfo;
import jdk.graal.compiler.nodeinfo.NodeSize;
import jdk.graal.compiler.nodes.NodeView;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.spi.NodeLIRBuilderTool;
import jdk.graal.compiler.replacements.nodes.ArrayCompareToNode;

/**
 * Cost hints for the compiler's size and cycle heuristics; both mark the operation as large.
 */
@NodeInfo(cycles = NodeCycles.CYCLES_1024, size = NodeSize.SIZE_1024)
public final class ArrayCompareToLirNode extends ArrayCompareToNode {

    public static final NodeClass<ArrayCompareToLirNode> TYPE = NodeClass.create(ArrayCompareToLirNode.class);
    private final Stamp firstStamp;
    private final Stamp secondStamp;

    public ArrayCompareToLirNode(ValueNode array1, ValueNode array2, ValueNode length1, ValueNode length2, JavaKind kind1, JavaKind kind2) {
        super(TYPE, array1, array2, length1, length2, kind1, kind2);
        // The stamps are read once here and kept in final fields, so later changes to the inputs'
        // stamps don't change the offsets used when the instruction is emitted.
        this.firstStamp = array1.stamp(NodeView.DEFAULT);
        this.secondStamp = array2.stamp(NodeView.DEFAULT);
    }

    @Override
    protected void generateArrayCompareTo(NodeLIRBuilderTool gen) {
        MetaAccessProvider metaAccess = gen.getLIRGeneratorTool().getMetaAccess();
        int firstEncoding = ArrayBaseOffsets.arrayBaseOffset(metaAccess, firstStamp);
        int secondEncoding = ArrayBaseOffsets.arrayBaseOffset(metaAccess, secondStamp);
        gen.setResult(
                        this,
                        gen.getLIRGeneratorTool().emitArrayCompareTo(kind1, kind2, firstEncoding, secondEncoding, gen.operand(array1), gen.operand(array2), gen.operand(length1), gen.operand(length2)));
    }
}
