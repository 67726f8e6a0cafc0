// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.debug;

/** A named timer that adds up the time between each start and the close of what it returns. */
public class TimerKey {
    private final String name;
    private String doc;
    private long totalNanos;

    public TimerKey(String name) {
        this.name = name;
    }

    public TimerKey doc(String description) {
        this.doc = description;
        return this;
    }

    public DebugCloseable start(DebugContext debug) {
        long begin = System.nanoTime();
        return () -> totalNanos += System.nanoTime() - begin;
    }
}
