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
        return null;
    }

    public ValueNode getArrayB() {
        return null;
    }

    public Object getOffsetA() {
        return null;
    }

    public Object getOffsetB() {
        return null;
    }

    public Object getLength() {
        return null;
    }

    public Object getDynamicStrides() {
        return null;
    }

    public Object getStrideA() {
        return null;
    }

    public Object getStrideB() {
        return null;
    }

    public Object getRuntimeCheckedCPUFeatures() {
        return null;
    }

    public Object getLocationIdentity() {
        return null;
    }

    public int getArrayBaseOffset(MetaAccessProvider metaAccess, ValueNode array, JavaKind arrayKind) {
        return 0;
    }
    public ArrayRegionEqualsNode(NodeClass arg0, ValueNode arg1, ValueNode arg2, ValueNode arg3, ValueNode arg4, ValueNode arg5, ValueNode arg6, Stride arg7, Stride arg8, EnumSet<?> arg9, LocationIdentity arg10) {
        super(TYPE, StampFactory.forVoid());
    }
}
