/*
 * Holds an ordered, mutable path of control-flow blocks that a traversal appends to and clears;
 * getBlocks hands out the live list, not a copy.
 */
package com.oracle.svm.enterprise.hosted.ml.phases;

import java.util.ArrayList;
import java.util.List;

import jdk.graal.compiler.nodes.cfg.HIRBlock;

class BlockPath {
    private final List<HIRBlock> blocks;

    BlockPath() {
        blocks = new ArrayList<>();
    }

    public List<HIRBlock> getBlocks() {
        return blocks;
    }

    public void clear() {
        blocks.clear();
    }

    public void addBlock(HIRBlock b) {
        blocks.add(b);
    }
}
