// Stand-in for the compiler's API: only the members this project calls.
package com.oracle.graal.vector.lir.aarch64;

import jdk.graal.compiler.core.aarch64.AArch64MoveFactory;
import jdk.graal.compiler.lir.gen.MoveFactory;

public class VectorMoveFactory {
    public VectorMoveFactory(AArch64MoveFactory arg0, MoveFactory.BackupSlotProvider arg1) { }
}
