// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.phases.common;

public class ConditionalEliminationPhase {
    public ConditionalEliminationPhase(CanonicalizerPhase arg0, boolean arg1) {
    }

    public ConditionalEliminationPhase(boolean arg0) { }
}
