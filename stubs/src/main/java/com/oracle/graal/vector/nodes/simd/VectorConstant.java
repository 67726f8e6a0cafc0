// Stand-in for the compiler's API: only the members this project calls.
package com.oracle.graal.vector.nodes.simd;

import jdk.vm.ci.meta.Constant;

public class VectorConstant {
    public int getVectorLength() { return 0; }
    public static Object broadcast(Constant arg0, int arg1) { return null; }
}
