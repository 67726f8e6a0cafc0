// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.replacements.nodes;

import jdk.graal.compiler.core.common.type.StampFactory;
import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodes.FixedWithNextNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.spi.NodeLIRBuilderTool;
import jdk.vm.ci.meta.JavaKind;

/** Compares two arrays as strings do; its LIR is made by generateArrayCompareTo. */
public class ArrayCompareToNode extends FixedWithNextNode {
    protected final JavaKind kind1;
    protected final JavaKind kind2;
    protected final ValueNode array1;
    protected final ValueNode array2;
    protected final ValueNode length1;
    protected final ValueNode length2;

    protected ArrayCompareToNode(NodeClass<? extends ArrayCompareToNode> c, ValueNode array1, ValueNode array2, ValueNode length1, ValueNode length2, JavaKind kind1, JavaKind kind2) {
        super(c, StampFactory.forKind(JavaKind.Int));
        this.kind1 = kind1;
        this.kind2 = kind2;
        this.array1 = array1;
        this.array2 = array2;
        this.length1 = length1;
        this.length2 = length2;
    }

    protected void generateArrayCompareTo(NodeLIRBuilderTool gen) {
        // Passes 0 as both array base offsets, where the compiler's node passes the base offset
        // that each array's element kind has.
        gen.setResult(this, gen.getLIRGeneratorTool().emitArrayCompareTo(kind1, kind2, 0, 0, gen.operand(array1), gen.operand(array2), gen.operand(length1), gen.operand(length2)));
    }
}
