// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.core.common.cfg;

import jdk.graal.compiler.nodes.cfg.HIRBlock;

public class CFGLoop<T> {
    private final java.util.List<CFGLoop<T>> children = new java.util.ArrayList<>();

    /** The loops nested directly in this one. */
    public java.util.List<CFGLoop<T>> getChildren() {
        return children;
    }

    public HIRBlock getHeader() {
        // Always null here, unlike the compiler's loop, which returns its header block.
        return null;
    }

    protected final java.util.List<HIRBlock> loopExits = new java.util.ArrayList<>();

    public java.util.List<HIRBlock> getLoopExits() {
        return loopExits;
    }

    public Iterable<HIRBlock> getBlocks() {
        return null;
    }
}
