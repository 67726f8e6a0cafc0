// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes.loop;

public class DefaultLoopPolicies {

    public static class Options {
    }
}
