// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes;

public class PiNode {
    public PiNode(ValueNode arg0, Object arg1, Object arg2) {
    }


    public Object object() {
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
}
