// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes.loop;

public class InductionVariable {

    public boolean isConstantStride() {
        return false;
    }

    public Object constantStride() {
        return null;
    }

    public Object strideNode() {
        return null;
    }
}
