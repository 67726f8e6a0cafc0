/*
 * Lowers a search of an array, starting at a given index, for one or more values into a LIR
 * index-of instruction. The stamp of the array pointer input is saved at construction. generate
 * converts every search-value input to an operand and derives a base offset from the saved stamp
 * through ArrayBaseOffsets. It passes that offset, the value kind, the two-consecutive flag and
 * the pointer, length and start-index operands to the LIR generator, and the value returned
 * becomes this node's result.
 */
package com.oracle.svm.enterprise.core.guards;

import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.Value;

import com.oracle.svm.enterprise.core.guardhoisting.ArrayBaseOffsets;
import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodeinfo.NodeCycles;
import jdk.graal.compiler.nodeinfo.NodeInfo;
import jdk.graal.compiler.nodeinfo.NodeSize;
import jdk.graal.compiler.nodes.NodeView;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.spi.NodeLIRBuilderTool;
import jdk.graal.compiler.replacements.nodes.ArrayIndexOfNode;

@NodeInfo(size = NodeSize.SIZE_512, cycles = NodeCycles.CYCLES_UNKNOWN)
public final class ArrayIndexOfLirNode extends ArrayIndexOfNode {

    public static final NodeClass<ArrayIndexOfLirNode> TYPE = NodeClass.create(ArrayIndexOfLirNode.class);

    private final Stamp stamp;

    public ArrayIndexOfLirNode(JavaKind indexKind, JavaKind valueKind, boolean findTwoConsecutive, ValueNode arrayPointer, ValueNode arrayLength, ValueNode fromIndex, ValueNode... searchValues) {
        super(TYPE, indexKind, valueKind, findTwoConsecutive, arrayPointer, arrayLength, fromIndex, searchValues);
        this.stamp = arrayPointer.stamp(NodeView.DEFAULT);
    }

    @Override
    public void generate(NodeLIRBuilderTool gen) {
        // The operands keep the order of the searchValues inputs, and an empty varargs list yields
        // an empty array.
        final Value[] searchValues = new Value[this.searchValues.size()];
        for (int i = 0; i < this.searchValues.size(); i++) {
            searchValues[i] = gen.operand(this.searchValues.get(i));
        }

        final int encoding = ArrayBaseOffsets.arrayBaseOffset(gen.getLIRGeneratorTool().getMetaAccess(), stamp);
        gen.setResult(
                        this, gen.getLIRGeneratorTool().emitArrayIndexOf(
                                        encoding,
                                        valueKind,
                                        findTwoConsecutive,
                                        gen.operand(arrayPointer),
                                        gen.operand(arrayLength),
                                        gen.operand(fromIndex),
                                        searchValues));
    }

}
