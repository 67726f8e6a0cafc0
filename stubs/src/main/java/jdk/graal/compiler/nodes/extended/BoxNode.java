// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes.extended;

import jdk.graal.compiler.core.common.type.StampFactory;
import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodeinfo.NodeInfo;
import jdk.graal.compiler.nodes.FixedWithNextNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.ResolvedJavaType;

/** Boxes a primitive value into a new object of its box type. */
@NodeInfo
public class BoxNode extends FixedWithNextNode {
    public static final NodeClass<BoxNode> TYPE = NodeClass.create(BoxNode.class);

    private final ValueNode value;
    private final ResolvedJavaType resultType;
    private final JavaKind boxingKind;

    protected BoxNode(ValueNode value, ResolvedJavaType resultType, JavaKind boxingKind) {
        super(TYPE, StampFactory.forKind(JavaKind.Object));
        this.value = value;
        this.resultType = resultType;
        this.boxingKind = boxingKind;
    }

    public static ValueNode create(ValueNode value, ResolvedJavaType resultType, JavaKind boxingKind) {
        return new BoxNode(value, resultType, boxingKind);
    }
}
