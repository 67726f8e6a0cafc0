// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.replacements.arraycopy;

import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.replacements.nodes.BasicArrayCopyNode;
import jdk.vm.ci.meta.JavaKind;

/** A call of System.arraycopy as a node. */
public class ArrayCopyNode extends BasicArrayCopyNode {
    public static final NodeClass<ArrayCopyNode> TYPE = NodeClass.create(ArrayCopyNode.class);

    public ArrayCopyNode(ValueNode src, ValueNode srcPos, ValueNode dest, ValueNode destPos, ValueNode length, JavaKind elementKind) {
        super(TYPE, src, srcPos, dest, destPos, length, elementKind);
    }

    public boolean isExact() {
        return false;
    }
}
