// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes.cfg;

public class ControlFlowGraph {

    public static interface RecursiveVisitor {

        default Object enter(HIRBlock b) {
            return null;
        }

        default void exit(HIRBlock arg0, Object arg1) {
        }
    }
}
