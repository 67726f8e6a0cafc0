/*
 * Holds an ordered, growable list of HIRBlocks that ControlSplitFeatureWalker extends block by
 * block and empties at splits; getBlocks returns the live list, not a copy.
 */
package com.oracle.svm.enterprise.hosted.ml.phases;

import java.util.ArrayList;
import java.util.List;

import jdk.graal.compiler.nodes.cfg.HIRBlock;

class BlockPath {
    private final List<HIRBlock> blocks;

    public BlockPath() {
        this.blocks = new ArrayList<>();
    }

    public List<HIRBlock> getBlocks() {
        return blocks;
    }

    public void clearBlocks() {
        blocks.clear();
    }

    public void addBlock(HIRBlock block) {
        blocks.add(block);
    }
}
