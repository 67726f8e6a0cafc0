// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes;

import jdk.graal.compiler.nodes.calc.FloatingNode;
import jdk.graal.compiler.graph.NodeClass;
public class PiNode extends FloatingNode {
    public static final NodeClass<PiNode> TYPE = NodeClass.create(PiNode.class);

    private final ValueNode object;
    private final Object guard;

    /** The object, with the stamp it has where the guard holds. */
    public PiNode(ValueNode arg0, Object arg1, Object arg2) {
        super(TYPE, arg1 instanceof jdk.graal.compiler.core.common.type.Stamp stamp ? stamp : null);
        this.object = arg0;
        this.guard = arg2;
    }

    public ValueNode object() {
        return object;
    }

    public static class PlaceholderStamp {
    }

    /** The value, which the compiler may take as positive below the anchor; so are the casts below. */
    public static int piCastPositive(int arg0, Object arg1) {
        return arg0;
    }

    /** The object, which the compiler may take as of the class below the anchor. */
    public static Object piCast(Object arg0, Class arg1, boolean arg2, boolean arg3, Object arg4) {
        return arg0;
    }

    public static Object piCastNonNull(Object arg0, Object arg1) {
        return arg0;
    }

    /**
     * Always a new node here; Graal may give back the object itself.
     */
    public static ValueNode create(Object arg0, Object arg1) {
        return new PiNode((ValueNode) arg0, arg1, null);
    }

    public Object getGuard() {
        return guard;
    }
}
