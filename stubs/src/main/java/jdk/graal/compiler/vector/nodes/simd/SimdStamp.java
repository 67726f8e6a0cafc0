// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.vector.nodes.simd;

public class SimdStamp {

    public Object getVectorLength() {
        return null;
    }

    public Object getComponent(int arg0) {
        return null;
    }
}
