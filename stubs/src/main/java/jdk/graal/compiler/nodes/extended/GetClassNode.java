// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes.extended;

import jdk.graal.compiler.nodes.ValueNode;

public class GetClassNode {

    public ValueNode getObject() {
        return null;
    }
}
