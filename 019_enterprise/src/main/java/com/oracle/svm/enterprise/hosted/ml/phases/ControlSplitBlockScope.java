/*
 * Tracks one control split block while the control-flow graph is walked. It records the blocks on
 * the path that led to the split, the blocks found along each successor branch, and blocks added
 * after the branches merge. The constructor marks the begin node of every successor as pending.
 * addBranch moves one pending successor into the branch map, and allBranchesResolved becomes true
 * once no successor is still pending. Scopes nest through parent, and the length of that chain
 * gives the depth.
 */
package com.oracle.svm.enterprise.hosted.ml.phases;

import java.util.ArrayList;
import java.util.List;

import org.graalvm.collections.EconomicMap;
import org.graalvm.collections.EconomicSet;
import org.graalvm.collections.Equivalence;
import org.graalvm.collections.UnmodifiableMapCursor;
import jdk.graal.compiler.debug.GraalError;
import jdk.graal.compiler.nodeinfo.Verbosity;
import jdk.graal.compiler.nodes.AbstractBeginNode;
import jdk.graal.compiler.nodes.ControlSplitNode;
import jdk.graal.compiler.nodes.FixedNode;
import jdk.graal.compiler.nodes.cfg.HIRBlock;

class ControlSplitBlockScope {

    private final HIRBlock block;

    private final ControlSplitBlockScope parent;

    /**
     * A copy of the path list passed to the constructor, so later changes to the caller's list do
     * not show up here.
     */
    private final List<HIRBlock> pathBlocks;

    private final List<HIRBlock> mergedBlocks;

    /**
     * Begin nodes of successors that have no branch yet; it starts with every successor and
     * shrinks with each addBranch.
     */
    private final EconomicSet<AbstractBeginNode> pendingSuccessors;

    /**
     * Branch block lists keyed by the begin node of each branch's first block; each list is a copy
     * of the one passed to addBranch.
     */
    private final EconomicMap<AbstractBeginNode, List<HIRBlock>> branchBlocks;

    ControlSplitBlockScope(HIRBlock block, List<HIRBlock> path, ControlSplitBlockScope parent) {
        // The block must end in a control split; getControlSplitNode casts on the same assumption.
        assert block.getEndNode() instanceof ControlSplitNode;
        this.block = block;
        this.parent = parent;
        pathBlocks = new ArrayList<>(path);
        mergedBlocks = new ArrayList<>();
        pendingSuccessors = EconomicSet.create(Equivalence.DEFAULT);
        for (int i = 0; i < block.getSuccessorCount(); i++) {
            AbstractBeginNode succBeginNode = block.getSuccessorAt(i).getBeginNode();
            pendingSuccessors.add(succBeginNode);
        }
        branchBlocks = EconomicMap.create(Equivalence.DEFAULT);
    }

    public HIRBlock getBlock() {
        return block;
    }

    public ControlSplitNode getControlSplitNode() {
        FixedNode controlSplit = block.getEndNode();
        assert controlSplit instanceof ControlSplitNode;
        return (ControlSplitNode) controlSplit;
    }

    public List<HIRBlock> getPathBlocks() {
        return pathBlocks;
    }

    public ControlSplitBlockScope getParent() {
        return parent;
    }

    public EconomicMap<AbstractBeginNode, List<HIRBlock>> getBranches() {
        return branchBlocks;
    }

    public List<HIRBlock> getMergedBlocks() {
        return mergedBlocks;
    }

    /**
     * Gets the list of all blocks which are part of this scope, including the merged blocks.
     */
    public List<HIRBlock> getAllBlocks() {
        // The order is path blocks, then the split block itself, then the branch lists in map
        // iteration order, then merged blocks.
        List<HIRBlock> result = new ArrayList<>(getPathBlocks());
        result.add(getBlock());
        UnmodifiableMapCursor<AbstractBeginNode, List<HIRBlock>> blocks = getBranches().getEntries();
        while (blocks.advance()) {
            result.addAll(blocks.getValue());
        }
        result.addAll(getMergedBlocks());
        return result;
    }

    /**
     * Depth is found by recursing through parents: a root scope is 0, and a child of the root is
     * 1.
     */
    public int getDepth() {
        if (parent != null) {
            return parent.getDepth() + 1;
        } else {
            return 0;
        }
    }

    public void addBranch(List<HIRBlock> branch) {
        // A branch is identified by the begin node of its first block, so an empty list throws
        // IndexOutOfBoundsException. That node must still be pending and must not already have a
        // branch, or a guarantee fails.
        AbstractBeginNode beginNode = branch.get(0).getBeginNode();
        GraalError.guarantee(hasPendingSuccessor(beginNode), "Fatal error: missing branch head node.");
        GraalError.guarantee(!branchBlocks.containsKey(beginNode), "Fatal error: duplicated branch.");
        branchBlocks.put(beginNode, new ArrayList<>(branch));
        pendingSuccessors.remove(beginNode);
    }

    public boolean hasPendingSuccessor(AbstractBeginNode beginNode) {
        return pendingSuccessors.contains(beginNode);
    }

    public void addMergedBlocks(List<HIRBlock> mergedBlocks) {
        this.mergedBlocks.addAll(mergedBlocks);
    }

    public boolean allBranchesResolved() {
        return pendingSuccessors.size() == 0;
    }

    @Override
    public String toString() {
        return "ControlSplit(block: " + block.toString(Verbosity.Id) + ")";
    }
}
