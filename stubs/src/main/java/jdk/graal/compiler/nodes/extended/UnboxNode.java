// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes.extended;

import jdk.graal.compiler.core.common.type.StampFactory;
import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodeinfo.NodeInfo;
import jdk.graal.compiler.nodes.FixedWithNextNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.MetaAccessProvider;

/** The primitive value of a box; a box of another type fails. */
@NodeInfo
public class UnboxNode extends FixedWithNextNode {
    public static final NodeClass<UnboxNode> TYPE = NodeClass.create(UnboxNode.class);

    private final ValueNode value;
    private final JavaKind boxingKind;

    public UnboxNode(ValueNode value, JavaKind boxingKind, MetaAccessProvider metaAccess) {
        super(TYPE, StampFactory.forKind(boxingKind));
        this.value = value;
        this.boxingKind = boxingKind;
    }
}
