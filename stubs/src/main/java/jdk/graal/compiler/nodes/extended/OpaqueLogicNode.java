// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes.extended;

public class OpaqueLogicNode {
    public OpaqueLogicNode(Object arg0) {
    }

}
