// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.vector.lir.aarch64;

import jdk.graal.compiler.core.common.LIRKind;

public interface AArch64SimdLIRKindTool {

    default LIRKind getNarrowOopKind() {
        return null;
    }
}
