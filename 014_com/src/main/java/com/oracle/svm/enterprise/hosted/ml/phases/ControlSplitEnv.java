package com.oracle.svm.enterprise.hosted.ml.phases;

import java.util.ArrayList;
import java.util.List;

import jdk.graal.compiler.debug.GraalError;
import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.nodeinfo.Verbosity;
import jdk.graal.compiler.nodes.AbstractBeginNode;
import jdk.graal.compiler.nodes.ControlSplitNode;
import jdk.graal.compiler.nodes.cfg.HIRBlock;

import org.graalvm.collections.EconomicMap;
import org.graalvm.collections.EconomicSet;
import org.graalvm.collections.Equivalence;
import org.graalvm.collections.MapCursor;

/**
 * Class used to keep track of the blocks contained within control split branches and their
 * structure. We use this class to keep track of the control splits contained within the current
 * method.
 */
class ControlSplitEnv {

    /**
     * The block that ends with a control split node.
     */
    private final HIRBlock block;
    /**
     * The parent control split env, non-null if this control split node is contained within another
     * branch.
     */
    private final ControlSplitEnv parent;
    /**
     * The prefix path leading up to this control split node.
     */
    private final List<HIRBlock> prefixPath;
    /**
     * The list of blocks following this control split node in program order. The list of blocks
     * ends at the end of each branch or at the end of the graph. To identify nested control split
     * blocks we simply have to look for a ControlSplitNode ender block.
     */
    private final List<HIRBlock> suffixPath;
    /**
     * The start of the branches that we expect are contained within this control split.
     */
    private final EconomicSet<AbstractBeginNode> branchesBeginNodes;
    /**
     * A map of the actual branches (keyed via their start nodes) and the blocks they contain.
     */
    private final EconomicMap<AbstractBeginNode, List<HIRBlock>> branchesPaths;

    /**
     * Expects a block whose end node is a ControlSplitNode; the assertion only fires with
     * assertions enabled, so a wrong block otherwise fails later in getControlSplit's cast.
     */
    ControlSplitEnv(HIRBlock block, List<HIRBlock> prefixPath, ControlSplitEnv parent) {
        assert block.getEndNode() instanceof ControlSplitNode;
        this.block = block;
        this.parent = parent;
        // Copied so later changes to the caller's path list do not alter this env's prefix; the
        // blocks themselves are shared.
        this.prefixPath = new ArrayList<>(prefixPath); // Shallow copy
        this.suffixPath = new ArrayList<>();

        this.branchesBeginNodes = EconomicSet.create(Equivalence.DEFAULT);
        // One expected branch per successor block, keyed by its begin node; a successor reached
        // twice yields a single set entry.
        for (int i = 0; i < block.getSuccessorCount(); i++) {
            AbstractBeginNode branch = block.getSuccessorAt(i).getBeginNode();
            this.branchesBeginNodes.add(branch);
        }

        this.branchesPaths = EconomicMap.create(Equivalence.DEFAULT);
    }

    public HIRBlock getBlock() {
        return block;
    }

    public ControlSplitNode getControlSplit() {
        Node node = block.getEndNode();
        assert node instanceof ControlSplitNode;
        return (ControlSplitNode) node;
    }

    public List<HIRBlock> getPrefixPath() {
        return prefixPath;
    }

    public ControlSplitEnv getParent() {
        return parent;
    }

    public EconomicMap<AbstractBeginNode, List<HIRBlock>> getBranchesPaths() {
        return branchesPaths;
    }

    public List<HIRBlock> getSuffixPath() {
        return suffixPath;
    }

    /**
     * Order is prefix, this block, each recorded branch in map insertion order, then suffix; a
     * block shared by two lists appears twice.
     */
    public List<HIRBlock> getBlocks() {
        List<HIRBlock> path = new ArrayList<>(getPrefixPath());
        path.add(getBlock());
        MapCursor<AbstractBeginNode, List<HIRBlock>> entries = getBranchesPaths().getEntries();
        while (entries.advance()) {
            List<HIRBlock> branchPath = entries.getValue();
            path.addAll(branchPath);
        }
        path.addAll(getSuffixPath());
        return path;
    }

    /**
     * The depth is 0 for an env without a parent and grows by one per enclosing env, walking the
     * whole parent chain on each call.
     */
    public int getDepth() {
        if (parent != null) {
            return parent.getDepth() + 1;
        }
        return 0;
    }

    /**
     * Saves a branch to the branch path map and removes the branch from the list of target branch
     * start nodes.
     */
    public void addBranch(List<HIRBlock> path) {
        // The path must be non-empty; its first block's begin node identifies the branch.
        AbstractBeginNode node = path.get(0).getBeginNode();

        // Only successors of this block are accepted, and each at most once; since the begin node
        // is removed from the expected set below, a second add would fail this check before the
        // duplicate check.
        GraalError.guarantee(checkBranch(node), "Fatal error: missing branch head node.");
        GraalError.guarantee(!branchesPaths.containsKey(node), "Fatal error: duplicated branch.");

        // Copied so the caller can reuse or clear its path list after handing it over.
        branchesPaths.put(node, new ArrayList<>(path));
        branchesBeginNodes.remove(node);
    }

    /**
     * Checks whether the provided branch start node matches one of the expected branches.
     */
    public boolean checkBranch(AbstractBeginNode node) {
        return branchesBeginNodes.contains(node);
    }

    /**
     * Saves the merge point of this control split node and any following blocks.
     */
    public void addSuffix(List<HIRBlock> path) {
        // Appends, so repeated calls concatenate suffixes in call order.
        suffixPath.addAll(path);
    }

    /**
     * Checks whether all the branches are processed.
     */
    public boolean processed() {
        // True once every successor branch has been passed to addBranch.
        return branchesBeginNodes.size() == 0;
    }

    @Override
    public String toString() {
        return "ControlSplit(block: " + block.toString(Verbosity.Id) + ")";
    }

}
