// Stand-in for the compiler's API: only the members this project calls.
package com.oracle.graal.vector.architecture.aarch64;

import com.oracle.graal.vector.architecture.VectorArchitecture;
import jdk.vm.ci.aarch64.AArch64;

public class AArch64VectorArchitecture extends VectorArchitecture {
    public AArch64VectorArchitecture(AArch64 arg0, boolean arg1, int arg2, boolean arg3, int arg4) { }
}
