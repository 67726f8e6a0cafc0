// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.core.common.cfg;

import jdk.graal.compiler.nodes.cfg.HIRBlock;

public class AbstractControlFlowGraph {

    /**
     * Always false here, unlike the compiler's, which is true when the first block dominates the
     * second.
     */
    public static boolean dominates(HIRBlock arg0, HIRBlock arg1) {
        return false;
    }
}
