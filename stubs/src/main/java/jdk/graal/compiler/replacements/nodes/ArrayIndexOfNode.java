// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.replacements.nodes;

import jdk.graal.compiler.core.common.type.StampFactory;

import jdk.graal.compiler.nodes.FixedWithNextNode;

import jdk.graal.compiler.nodes.ValueNode;
import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.MetaAccessProvider;
import java.util.EnumSet;
import jdk.graal.compiler.core.common.Stride;
import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.lir.gen.LIRGeneratorTool;
import org.graalvm.word.LocationIdentity;

public class ArrayIndexOfNode extends FixedWithNextNode {
    public static final NodeClass<ArrayIndexOfNode> TYPE = NodeClass.create(ArrayIndexOfNode.class);


    public ValueNode getArrayPointer() {
        return arrayPointer;
    }

    public ValueNode getArrayOffset() {
        return arrayOffset;
    }

    public Stride getStride() {
        return stride;
    }

    public LIRGeneratorTool.ArrayIndexOfVariant getVariant() {
        return variant;
    }

    public EnumSet<?> getRuntimeCheckedCPUFeatures() {
        return runtimeCheckedCPUFeatures;
    }

    public LocationIdentity getLocationIdentity() {
        return locationIdentity;
    }

    public ValueNode getArrayLength() {
        return arrayLength;
    }

    public ValueNode getFromIndex() {
        return fromIndex;
    }

    /**
     * Gives 0 for any array and kind, while the compiler's node asks metaAccess for the array base
     * offset of the kind.
     */
    protected int getArrayBaseOffset(MetaAccessProvider metaAccess, ValueNode array, JavaKind kind) {
        return 0;
    }
    /** The older form: the kinds of the index and the values, and the values searched for. */
    protected JavaKind indexKind;
    protected JavaKind valueKind;
    protected boolean findTwoConsecutive;
    protected ValueNode arrayPointer;
    protected ValueNode arrayLength;
    protected ValueNode fromIndex;
    protected jdk.graal.compiler.graph.NodeInputList<ValueNode> searchValues;

    protected ArrayIndexOfNode(NodeClass<? extends ArrayIndexOfNode> c, JavaKind indexKind, JavaKind valueKind, boolean findTwoConsecutive, ValueNode arrayPointer, ValueNode arrayLength,
                    ValueNode fromIndex, ValueNode... searchValues) {
        super(c, StampFactory.forKind(JavaKind.Int));
        this.indexKind = indexKind;
        this.valueKind = valueKind;
        this.findTwoConsecutive = findTwoConsecutive;
        this.arrayPointer = arrayPointer;
        this.arrayLength = arrayLength;
        this.fromIndex = fromIndex;
        this.searchValues = new jdk.graal.compiler.graph.NodeInputList<>(searchValues);
    }

    /**
     * Emits no LIR and sets no result here, whereas the compiler's node emits the search and makes
     * its outcome the value of the node.
     */
    public void generate(jdk.graal.compiler.nodes.spi.NodeLIRBuilderTool gen) {
    }

    protected Stride stride;
    protected LIRGeneratorTool.ArrayIndexOfVariant variant;
    protected EnumSet<?> runtimeCheckedCPUFeatures;
    protected LocationIdentity locationIdentity;
    protected ValueNode arrayOffset;

    public ArrayIndexOfNode(NodeClass arg0, Stride arg1, LIRGeneratorTool.ArrayIndexOfVariant arg2, EnumSet<?> arg3, LocationIdentity arg4, ValueNode arg5, ValueNode arg6, ValueNode arg7, ValueNode arg8, ValueNode[] arg9) {
        super(arg0, StampFactory.forKind(JavaKind.Int));
        this.stride = arg1;
        this.variant = arg2;
        this.runtimeCheckedCPUFeatures = arg3;
        this.locationIdentity = arg4;
        this.arrayPointer = arg5;
        this.arrayOffset = arg6;
        this.arrayLength = arg7;
        this.fromIndex = arg8;
        this.searchValues = new jdk.graal.compiler.graph.NodeInputList<>(arg9);
    }

    public jdk.graal.compiler.graph.NodeInputList<ValueNode> getSearchValues() {
        return searchValues;
    }
}
