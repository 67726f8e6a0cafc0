// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.vector.nodes.simd;

import jdk.graal.compiler.core.common.type.Stamp;

public class SimdStamp {
    private final Stamp[] components;

    public SimdStamp(Stamp[] arg0) {
        this.components = arg0;
    }


    public int getVectorLength() {
        return components.length;
    }

    public Stamp getComponent(int arg0) {
        return components[arg0];
    }
}
