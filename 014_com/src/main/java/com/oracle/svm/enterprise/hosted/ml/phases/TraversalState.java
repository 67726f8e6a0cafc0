/*
 * Holds the blocks walked since the last control split; the closure appends each non-split block
 * and clears the list when a split is reached.
 */
package com.oracle.svm.enterprise.hosted.ml.phases;

import java.util.ArrayList;
import java.util.List;

import jdk.graal.compiler.nodes.cfg.HIRBlock;

class TraversalState {
    private final List<HIRBlock> path;

    public TraversalState() {
        this.path = new ArrayList<>();
    }

    public List<HIRBlock> getPath() {
        return path;
    }

    public void clearPath() {
        this.path.clear();
    }

    public void expandPath(HIRBlock block) {
        this.path.add(block);
    }
}
