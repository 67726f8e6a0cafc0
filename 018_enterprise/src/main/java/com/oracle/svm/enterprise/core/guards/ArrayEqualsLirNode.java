/*
 * Lowers an equality check of two arrays over one shared length into a LIR array-equals
 * instruction. The constructor records the stamp of each array input. generateArrayEquals later
 * maps each saved stamp to a base offset through ArrayBaseOffsets. It then hands both offsets, the
 * element kind, the two array operands and the length operand to the LIR generator, and stores the
 * value produced as this node's result.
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
import jdk.graal.compiler.replacements.nodes.ArrayEqualsNode;

@NodeInfo(cycles = NodeCycles.CYCLES_UNKNOWN, size = NodeSize.SIZE_128)
public final class ArrayEqualsLirNode extends ArrayEqualsNode {

    public static final NodeClass<ArrayEqualsLirNode> TYPE = NodeClass.create(ArrayEqualsLirNode.class);
    private final Stamp firstStamp;
    private final Stamp secondStamp;

    public ArrayEqualsLirNode(ValueNode array1, ValueNode array2, ValueNode length, JavaKind kind) {
        super(TYPE, array1, array2, length, kind);
        // Each array's stamp is fixed at construction, and the two offsets are computed
        // separately, one per array, from these saved stamps.
        this.firstStamp = array1.stamp(NodeView.DEFAULT);
        this.secondStamp = array2.stamp(NodeView.DEFAULT);
    }

    @Override
    protected void generateArrayEquals(NodeLIRBuilderTool gen) {
        MetaAccessProvider metaAccess = gen.getLIRGeneratorTool().getMetaAccess();
        int firstEncoding = ArrayBaseOffsets.arrayBaseOffset(metaAccess, firstStamp);
        int secondEncoding = ArrayBaseOffsets.arrayBaseOffset(metaAccess, secondStamp);
        gen.setResult(
                        this,
                        gen.getLIRGeneratorTool().emitArrayEquals(kind, firstEncoding, secondEncoding, gen.operand(array1), gen.operand(array2), gen.operand(length), false));
    }
}
