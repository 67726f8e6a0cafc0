package com.oracle.svm.enterprise.hosted.ml.phases;

import java.util.ArrayList;
import java.util.List;

import jdk.graal.compiler.debug.GraalError;
import jdk.graal.compiler.nodeinfo.Verbosity;
import jdk.graal.compiler.nodes.AbstractBeginNode;
import jdk.graal.compiler.nodes.ControlSplitNode;
import jdk.graal.compiler.nodes.FixedNode;
import jdk.graal.compiler.nodes.cfg.HIRBlock;

import org.graalvm.collections.EconomicMap;
import org.graalvm.collections.EconomicSet;
import org.graalvm.collections.Equivalence;
import org.graalvm.collections.UnmodifiableMapCursor;

/**
 * Holds the blocks gathered for one control split while its branches are collected. Parents form a
 * chain, so nested splits can be tracked.
 */
class ControlSplitBlock {
    /* Basic block of the control split node. */
    private final HIRBlock block;
    /* Parent control split, or null. */
    private final ControlSplitBlock parent;
    /* Pending basic blocks. */
    private final List<HIRBlock> pendingBlocks;
    /* Successor begin nodes whose branches have not been added yet. */
    private final EconomicSet<AbstractBeginNode> unhandledSuccessors;
    /* The branches of current control split added so far, keyed by their head node. */
    private final EconomicMap<AbstractBeginNode, List<HIRBlock>> branches;
    /* Additional basic blocks collected outside of the branches. */
    private final List<HIRBlock> extraBlocks;

    /**
     * The pending list is copied, so later changes to the caller's list do not affect it. Every
     * successor's begin node starts out unhandled, and a successor that appears twice is stored
     * once.
     */
    ControlSplitBlock(HIRBlock block, List<HIRBlock> pendingBlocks, ControlSplitBlock parent) {
        assert block.getEndNode() instanceof ControlSplitNode;
        this.block = block;
        this.parent = parent;
        this.pendingBlocks = new ArrayList<>(pendingBlocks);
        this.extraBlocks = new ArrayList<>();
        this.unhandledSuccessors = EconomicSet.create(Equivalence.DEFAULT);
        for (int i = 0; i < block.getSuccessorCount(); i++) {
            AbstractBeginNode succBegin = ((HIRBlock) block.getSuccessorAt(i)).getBeginNode();
            unhandledSuccessors.add(succBegin);
        }
        this.branches = EconomicMap.create(Equivalence.DEFAULT);
    }

    /**
     * @return the basic block of the control split node.
     */
    public HIRBlock getBlock() {
        return block;
    }

    /**
     * @return the control split node.
     */
    public ControlSplitNode getControlSplitNode() {
        FixedNode lastNode = block.getEndNode();
        assert lastNode instanceof ControlSplitNode;
        return (ControlSplitNode) lastNode;
    }

    /**
     * @return the pending blocks.
     */
    public List<HIRBlock> getPendingBlocks() {
        // Returns the internal list itself. Changes made through it alter this object.
        return pendingBlocks;
    }

    /**
     * @return the parent control split, or null.
     */
    public ControlSplitBlock getParent() {
        return parent;
    }

    /**
     * @return the branches of the control split node added so far.
     */
    public EconomicMap<AbstractBeginNode, List<HIRBlock>> getBranches() {
        return branches;
    }

    /**
     * @return the additional blocks.
     */
    public List<HIRBlock> getExtraBlocks() {
        return extraBlocks;
    }

    /**
     * @return all the blocks collected so far.
     */
    public List<HIRBlock> getAllBlocks() {
        // Order is pending blocks, then this block, then each branch in the order it was added,
        // then extra blocks. EconomicMap keeps insertion order.
        List<HIRBlock> all = new ArrayList<>(getPendingBlocks());
        all.add(getBlock());
        UnmodifiableMapCursor<AbstractBeginNode, List<HIRBlock>> entries = getBranches().getEntries();
        while (entries.advance()) {
            all.addAll(entries.getValue());
        }
        all.addAll(getExtraBlocks());
        return all;
    }

    /**
     * @return the recursive depth of the control split node.
     */
    public int getDepth() {
        // Walks the whole parent chain, so the cost grows with nesting depth. A root split has
        // depth 0.
        if (parent != null) {
            return parent.getDepth() + 1;
        } else {
            return 0;
        }
    }

    /**
     * Adds a new branch headed by the first of the given blocks.
     */
    public void addBranch(List<HIRBlock> collectedBlocks) {
        // An empty list throws here. The first block's begin node decides which branch this is.
        AbstractBeginNode branchHead = collectedBlocks.get(0).getBeginNode();
        /* The branch must be a new branch and must match the frontier node. */
        GraalError.guarantee(hasUnhandledSuccessor(branchHead), "Fatal error: missing branch head node.");
        GraalError.guarantee(!branches.containsKey(branchHead), "Fatal error: duplicated branch.");
        // Copied, so the caller can reuse its list.
        branches.put(branchHead, new ArrayList<>(collectedBlocks));
        unhandledSuccessors.remove(branchHead);
    }

    /**
     * @return true if the branch starting at the given successor has not been added yet.
     */
    public boolean hasUnhandledSuccessor(AbstractBeginNode successor) {
        return unhandledSuccessors.contains(successor);
    }

    /**
     * Adds extra blocks.
     */
    public void addExtraBlocks(List<HIRBlock> blocks) {
        extraBlocks.addAll(blocks);
    }

    /**
     * @return true if the control split node has collected all the possible branches.
     */
    public boolean isFullyBranched() {
        // True only once addBranch has been called once for every distinct successor begin node.
        return unhandledSuccessors.size() == 0;
    }

    @Override
    public String toString() {
        return "ControlSplit(block: " + block.toString(Verbosity.Id) + ")";
    }
}
