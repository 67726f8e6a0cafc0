// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.vector.lir.aarch64;

import jdk.graal.compiler.core.aarch64.AArch64MoveFactory;

public class AArch64VectorMoveFactory extends jdk.graal.compiler.core.aarch64.AArch64MoveFactory {
    public AArch64VectorMoveFactory(AArch64MoveFactory arg0, Object arg1) {
    }

}
