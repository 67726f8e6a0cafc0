// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.replacements.nodes;

public class ExplodeLoopNode {
    /** Marks the loop that follows to be unrolled fully when the snippet is instantiated; no effect when run. */
    public static void explodeLoop() {
    }
}
