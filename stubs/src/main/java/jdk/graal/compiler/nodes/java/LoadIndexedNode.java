// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes.java;

import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.extended.GuardingNode;
import jdk.vm.ci.meta.Assumptions;
import jdk.vm.ci.meta.ConstantReflectionProvider;
import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.MetaAccessProvider;

import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodes.FixedWithNextNode;

public class LoadIndexedNode extends FixedWithNextNode {
    public static final NodeClass<LoadIndexedNode> TYPE = NodeClass.create(LoadIndexedNode.class);

    private ValueNode arrayValue;
    private ValueNode index;
    private JavaKind elementKind;

    /** Loads the array element at the index. */
    public LoadIndexedNode(Assumptions assumptions, ValueNode array, ValueNode index, GuardingNode boundsCheck, JavaKind elementKind) {
        super(TYPE, jdk.graal.compiler.core.common.type.StampFactory.forKind(elementKind));
        this.arrayValue = array;
        this.index = index;
        this.elementKind = elementKind;
    }

    protected ValueNode array;

    /**
     * The constructor fills arrayValue, not this field, so this returns null, unlike the compiler.
     */
    public ValueNode array() {
        return array;
    }

    /**
     * Throws here, while the compiler's create builds the load node.
     */
    public static ValueNode create(Assumptions assumptions, ValueNode array, ValueNode index, GuardingNode boundsCheck, JavaKind elementKind, MetaAccessProvider metaAccess,
                    ConstantReflectionProvider constantReflection) {
        throw new UnsupportedOperationException("graphs are built only by the compiler");
    }
}
