// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.replacements.nodes;

import jdk.graal.compiler.nodes.ValueNode;

/** Compares two arrays element by element; its LIR is made by generateArrayEquals. */
public class ArrayEqualsNode extends jdk.graal.compiler.nodes.FixedWithNextNode {
    protected final jdk.vm.ci.meta.JavaKind kind;
    protected final ValueNode array1;
    protected final ValueNode array2;
    protected final ValueNode length;

    protected ArrayEqualsNode(jdk.graal.compiler.graph.NodeClass<? extends ArrayEqualsNode> c, ValueNode array1, ValueNode array2, ValueNode length, jdk.vm.ci.meta.JavaKind kind) {
        super(c, jdk.graal.compiler.core.common.type.StampFactory.forKind(jdk.vm.ci.meta.JavaKind.Boolean));
        this.kind = kind;
        this.array1 = array1;
        this.array2 = array2;
        this.length = length;
    }

    protected void generateArrayEquals(jdk.graal.compiler.nodes.spi.NodeLIRBuilderTool gen) {
        // Both base offsets are 0 in this stub; the compiler passes the array kind's offset.
        gen.setResult(this, gen.getLIRGeneratorTool().emitArrayEquals(kind, 0, 0, gen.operand(array1), gen.operand(array2), gen.operand(length), false));
    }

    public jdk.vm.ci.meta.JavaKind getKind() {
        return kind;
    }

    public ValueNode getArray1() {
        return array1;
    }

    public ValueNode getArray2() {
        return array2;
    }

    public ValueNode getLength() {
        return length;
    }

    /** The CPU features the comparison checks for at run time: none. */
    public java.util.EnumSet<?> getRuntimeCheckedCPUFeatures() {
        return null;
    }

    /** The comparison reads array elements, which any write may change. */
    public org.graalvm.word.LocationIdentity getLocationIdentity() {
        return org.graalvm.word.LocationIdentity.any();
    }
}
