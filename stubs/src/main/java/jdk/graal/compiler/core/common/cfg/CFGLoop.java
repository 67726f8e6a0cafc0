// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.core.common.cfg;

import jdk.graal.compiler.nodes.cfg.HIRBlock;

public class CFGLoop<T> {

    public HIRBlock getHeader() {
        return null;
    }

    public Iterable<HIRBlock> getLoopExits() {
        return null;
    }

    public Iterable<HIRBlock> getBlocks() {
        return null;
    }
}
