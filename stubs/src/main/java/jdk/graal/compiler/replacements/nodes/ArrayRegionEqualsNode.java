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
import org.graalvm.word.LocationIdentity;

public class ArrayRegionEqualsNode extends FixedWithNextNode {
    public static final NodeClass<ArrayRegionEqualsNode> TYPE = NodeClass.create(ArrayRegionEqualsNode.class);


    public ValueNode getArrayA() {
        return arrayA;
    }

    public ValueNode getArrayB() {
        return arrayB;
    }

    public ValueNode getOffsetA() {
        return offsetA;
    }

    public ValueNode getOffsetB() {
        return offsetB;
    }

    public ValueNode getLength() {
        return length;
    }

    public ValueNode getDynamicStrides() {
        return dynamicStrides;
    }

    public Stride getStrideA() {
        return strideA;
    }

    public Stride getStrideB() {
        return strideB;
    }

    public EnumSet<?> getRuntimeCheckedCPUFeatures() {
        return runtimeCheckedCPUFeatures;
    }

    public LocationIdentity getLocationIdentity() {
        return locationIdentity;
    }

    /**
     * Gives 0 for any array and kind, while the compiler's node returns the array base offset that
     * metaAccess reports for the kind.
     */
    public int getArrayBaseOffset(MetaAccessProvider metaAccess, ValueNode array, JavaKind arrayKind) {
        return 0;
    }
    private final ValueNode arrayA;
    private final ValueNode offsetA;
    private final ValueNode arrayB;
    private final ValueNode offsetB;
    private final ValueNode length;
    private final ValueNode dynamicStrides;
    private final Stride strideA;
    private final Stride strideB;
    private final EnumSet<?> runtimeCheckedCPUFeatures;
    private final LocationIdentity locationIdentity;

    public ArrayRegionEqualsNode(NodeClass arg0, ValueNode arg1, ValueNode arg2, ValueNode arg3, ValueNode arg4, ValueNode arg5, ValueNode arg6, Stride arg7, Stride arg8, EnumSet<?> arg9, LocationIdentity arg10) {
        super(arg0, StampFactory.forKind(jdk.vm.ci.meta.JavaKind.Boolean));
        this.arrayA = arg1;
        this.offsetA = arg2;
        this.arrayB = arg3;
        this.offsetB = arg4;
        this.length = arg5;
        this.dynamicStrides = arg6;
        this.strideA = arg7;
        this.strideB = arg8;
        this.runtimeCheckedCPUFeatures = arg9;
        this.locationIdentity = arg10;
    }
}
