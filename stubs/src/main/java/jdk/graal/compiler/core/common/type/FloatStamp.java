// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.core.common.type;

public class FloatStamp extends Stamp {

    public Object getBits() {
        return null;
    }

    public Object lowerBound() {
        return null;
    }

    public Object upperBound() {
        return null;
    }

    public Object isNonNaN() {
        return null;
    }

    public static Object create(Object arg0, Object arg1, Object arg2, Object arg3) {
        return null;
    }
}
