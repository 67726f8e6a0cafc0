// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.debug;

public class TimerKey {

    public Object start(DebugContext arg0) {
        return null;
    }
}
