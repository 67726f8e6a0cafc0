// Stand-in for the compiler's API: only the members this project calls.
package com.oracle.graal.enterprise.ac;

import jdk.graal.compiler.nodes.cfg.HIRBlock;

/** A block of a path; an entry or exit block of a loop holds no node of the path. */
public class c {
    private final HIRBlock block;
    private final boolean loopEntry;
    private final boolean loopExit;

    public c(HIRBlock block, boolean loopEntry, boolean loopExit) {
        this.block = block;
        this.loopEntry = loopEntry;
        this.loopExit = loopExit;
    }

    public boolean ew() {
        return loopEntry;
    }

    public boolean ex() {
        return loopExit;
    }

    public HIRBlock eh() {
        return block;
    }
}
