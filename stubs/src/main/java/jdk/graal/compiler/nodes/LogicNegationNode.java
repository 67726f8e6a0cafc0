// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes;

public class LogicNegationNode {

    public static Object create(LogicNode arg0) {
        return null;
    }
}
