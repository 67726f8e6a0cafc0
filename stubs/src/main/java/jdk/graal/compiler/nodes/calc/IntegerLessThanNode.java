// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes.calc;

public class IntegerLessThanNode {

    public static class LessThanOp {
    }
}
