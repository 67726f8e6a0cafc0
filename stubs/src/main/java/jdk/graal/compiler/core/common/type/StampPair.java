// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.core.common.type;

public class StampPair {

    public Object getTrustedStamp() {
        return null;
    }

    public Object getUncheckedStamp() {
        return null;
    }

    public static Object create(Stamp arg0, Stamp arg1) {
        return null;
    }
}
