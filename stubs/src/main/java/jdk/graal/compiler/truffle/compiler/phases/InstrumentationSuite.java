// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.truffle.compiler.phases;

public class InstrumentationSuite {
    public void appendPhase(Object arg0) {}
}
