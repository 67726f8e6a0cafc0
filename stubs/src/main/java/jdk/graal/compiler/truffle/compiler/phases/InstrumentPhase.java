// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.truffle.compiler.phases;

public class InstrumentPhase {
    public static class InstrumentationConfiguration {
    }
}
