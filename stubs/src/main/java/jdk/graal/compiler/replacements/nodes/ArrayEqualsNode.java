// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.replacements.nodes;

import jdk.graal.compiler.nodes.ValueNode;

public class ArrayEqualsNode {

    public Object getKind() {
        return null;
    }

    public ValueNode getArray1() {
        return null;
    }

    public ValueNode getArray2() {
        return null;
    }

    public ValueNode getLength() {
        return null;
    }

    public Object getRuntimeCheckedCPUFeatures() {
        return null;
    }

    public Object getLocationIdentity() {
        return null;
    }
}
