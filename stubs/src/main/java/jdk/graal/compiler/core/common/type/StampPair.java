// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.core.common.type;

public class StampPair {

    private Stamp trustedStamp;
    private Stamp uncheckedStamp;

    /** A pair whose trusted and unchecked stamps are the same. */
    public static StampPair createSingle(Stamp stamp) {
        StampPair pair = new StampPair();
        pair.trustedStamp = stamp;
        pair.uncheckedStamp = stamp;
        return pair;
    }

    public Stamp getTrustedStamp() {
        return trustedStamp;
    }

    /**
     * Always null here, unlike Graal.
     */
    public Object getUncheckedStamp() {
        return null;
    }

    public static Object create(Stamp arg0, Stamp arg1) {
        return null;
    }
}
