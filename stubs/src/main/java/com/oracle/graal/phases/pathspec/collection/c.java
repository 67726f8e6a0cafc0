// Stand-in for the compiler's API: only the members this project calls.
package com.oracle.graal.phases.pathspec.collection;

import jdk.graal.compiler.nodes.cfg.HIRBlock;

/** A piece of a path: a block, or an edge that enters or leaves the region; the obfuscated name is the compiler's. */
public class c {
    private final HIRBlock block;
    private final boolean entry;
    private final boolean exit;

    public c(HIRBlock block, boolean entry, boolean exit) {
        this.block = block;
        this.entry = entry;
        this.exit = exit;
    }

    public boolean eU() {
        return entry;
    }

    public boolean eV() {
        return exit;
    }

    public HIRBlock eF() {
        return block;
    }
}
