// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes.java;

import jdk.graal.compiler.core.common.type.StampFactory;
import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodes.FixedWithNextNode;
import jdk.graal.compiler.nodes.PiNode;
import jdk.graal.compiler.nodes.ValueNode;

/** Reads the length of an array. */
public class ArrayLengthNode extends FixedWithNextNode {
    public static final NodeClass<ArrayLengthNode> TYPE = NodeClass.create(ArrayLengthNode.class);

    private final ValueNode array;

    public ArrayLengthNode(ValueNode array) {
        super(TYPE, StampFactory.forKind(jdk.vm.ci.meta.JavaKind.Int));
        this.array = array;
    }

    public ArrayLengthNode(PiNode arg0) {
        this((ValueNode) arg0);
    }

    public ValueNode array() {
        return array;
    }

    public static int arrayLength(Object arg0) {
        return java.lang.reflect.Array.getLength(arg0);
    }

    /**
     * Always a new node here; the compiler's create can instead return a constant for a known
     * length.
     */
    public static ValueNode create(Object arg0, Object arg1) {
        return new ArrayLengthNode((ValueNode) arg0);
    }
}
