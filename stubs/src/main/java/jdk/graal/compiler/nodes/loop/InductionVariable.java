// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes.loop;

public class InductionVariable {

    /**
     * Never constant here, and both stride queries throw.
     */
    public boolean isConstantStride() {
        return false;
    }

    public long constantStride() {
        throw new UnsupportedOperationException("strides are computed by the compiler");
    }

    public jdk.graal.compiler.nodes.ValueNode strideNode() {
        throw new UnsupportedOperationException("strides are computed by the compiler");
    }
}
