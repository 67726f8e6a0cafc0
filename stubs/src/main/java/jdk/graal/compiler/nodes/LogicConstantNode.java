// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes;

public class LogicConstantNode {

    public static Object contradiction(StructuredGraph arg0) {
        return null;
    }

    public static Object forBoolean(boolean arg0, Object arg1) {
        return null;
    }
}
