// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes;

import jdk.graal.compiler.nodes.calc.FloatingNode;
import jdk.graal.compiler.graph.NodeClass;
public class PiNode extends FloatingNode {
    public static final NodeClass<PiNode> TYPE = NodeClass.create(PiNode.class);

    public PiNode(ValueNode arg0, Object arg1, Object arg2) {
        super(TYPE, null);
    }


    public ValueNode object() {
        return null;
    }

    public static class PlaceholderStamp {
    }

    public static int piCastPositive(int arg0, Object arg1) {
        return 0;
    }

    public static Object piCast(Object arg0, Class arg1, boolean arg2, boolean arg3, Object arg4) {
        return null;
    }

    public static Object piCastNonNull(Object arg0, Object arg1) {
        return null;
    }

    public static Object create(Object arg0, Object arg1) {
        return null;
    }

    public Object getGuard() {
        return null;
    }
}
