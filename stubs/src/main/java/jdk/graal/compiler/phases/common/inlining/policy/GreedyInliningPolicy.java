// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.phases.common.inlining.policy;

public class GreedyInliningPolicy {
    public GreedyInliningPolicy(Object arg0) {
    }

}
