// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.vector.nodes.simd;

import jdk.graal.compiler.core.common.type.Stamp;

public class SimdStamp {
    public SimdStamp(Stamp[] arg0) {
    }


    public int getVectorLength() {
        return 0;
    }

    public Stamp getComponent(int arg0) {
        return null;
    }
}
