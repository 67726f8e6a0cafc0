/*
 * Walks a control-flow graph with ReentrantBlockIterator, grouping consecutive blocks into paths
 * and attaching each finished path to the split it belongs to. Each block ending in a
 * ControlSplitNode pushes a SplitFrame onto a shared stack. mergeStates and the final loop in walk
 * pop completed frames from the top, record their features, and attach the path leading into each
 * split to a frame below. Inner splits are therefore recorded before the splits enclosing them,
 * which maxSplitDepth relies on when it reads splitDepths. walk does not reset the depth map.
 */
package com.oracle.svm.enterprise.hosted.ml.phases;

import com.oracle.graal.compiler.enterprise.ml.phases.ExtractGraphMLFeaturesBasePhase;
import com.oracle.svm.enterprise.hosted.ml.features.ControlSplitFeatures;
import com.oracle.svm.enterprise.hosted.ml.features.provider.DebugFormat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;

import jdk.graal.compiler.core.common.cfg.AbstractControlFlowGraph;
import jdk.graal.compiler.core.common.cfg.CFGLoop;
import jdk.graal.compiler.debug.GraalError;
import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.nodes.AbstractBeginNode;
import jdk.graal.compiler.nodes.AbstractEndNode;
import jdk.graal.compiler.nodes.ControlSplitNode;
import jdk.graal.compiler.nodes.FixedNode;
import jdk.graal.compiler.nodes.IfNode;
import jdk.graal.compiler.nodes.LoopBeginNode;
import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.nodes.cfg.HIRBlock;
import jdk.graal.compiler.phases.graph.ReentrantBlockIterator;

import org.graalvm.collections.EconomicMap;
import org.graalvm.collections.Equivalence;
import org.graalvm.collections.UnmodifiableMapCursor;

/**
 * Worklist-based iterator for pass over control split nodes in the {@link StructuredGraph},
 * to collect their features.
 */
class ControlSplitFeatureWalker extends ReentrantBlockIterator.BlockIteratorClosure<BlockPath> {
    /**
     * Graph being walked; recordSplit reads its last schedule and method and passes its
     * description to the provider.
     */
    private final StructuredGraph g;
    /**
     * Receives each split's features from recordSplit, together with the graph description and the
     * split node.
     */
    private final com.oracle.graal.compiler.enterprise.ml.features.provider.a<Node, com.oracle.graal.compiler.enterprise.ml.features.c> provider;
    /**
     * Open split frames, innermost on top: push adds at the head and iteration runs from the head,
     * so findEnclosingSplit, tryAttachToBranch and attachToDominator all prefer the most recently
     * opened split.
     */
    private final Deque<SplitFrame> blockStack;
    /**
     * Depth of each split, stored once its frame is popped and recorded; maxSplitDepth reads it
     * for splits ending blocks inside an enclosing split's branches.
     */
    private final EconomicMap<ControlSplitNode, Integer> splitDepths;

    // ------------------------------------------------------------------------
    // Initialization
    // ------------------------------------------------------------------------

    ControlSplitFeatureWalker(StructuredGraph g,
            com.oracle.graal.compiler.enterprise.ml.features.provider.a<Node, com.oracle.graal.compiler.enterprise.ml.features.c> provider) {
        this.g = g;
        this.provider = provider;
        this.blockStack = new LinkedList<>();
        this.splitDepths = EconomicMap.create(Equivalence.DEFAULT);
    }

    /**
     * Walks all {@link ControlSplitNode}s in the given block tree.
     */
    public void walk(HIRBlock start) {
        ReentrantBlockIterator.apply(this, start);
        // Frames not popped by mergeStates during the iteration are drained here, top first; if
        // the top frame is not complete, the walk fails with GraalError because frames below it
        // cannot be popped out of order.
        while (!blockStack.isEmpty()) {
            if (!popFinishedSplit()) {
                GraalError.shouldNotReachHere("Fatal Error: invalid graph walk.");
            }
        }
    }

    protected BlockPath createState() {
        // The start block begins with an empty path.
        return new BlockPath();
    }

    /**
     * Callback while visiting a block.
     *
     * @param block The visited block.
     * @param state Block path state of the block.
     */
    protected BlockPath visitBlock(HIRBlock block, BlockPath state) {
        // A split block is not added to any path: findEnclosingSplit runs before the push, so the
        // new frame's parent is the innermost open split whose branch dominates this block, or
        // null. Other blocks extend the path, which is finished at a block with no successors, or
        // at one with a single successor that ends in an AbstractEndNode, unless that successor is
        // a loop header reached by a non-back edge. E.g. A to B to C, with C ending in an end node
        // into merge M, yields path [A, B, C] when C is visited.
        if (block.getEndNode() instanceof ControlSplitNode) {
            // split node found; open a new split frame for its successors
            blockStack.push(new SplitFrame(block, state.getBlocks(), findEnclosingSplit(block)));
            // Emptied after the frame is built so that blocks following the split do not extend
            // the pre-split path.
            state.clearBlocks();
        } else {
            // extend the current block path
            state.addBlock(block);
            // check whether the end of the current path is reached
            if (block.getSuccessorCount() == 0 ||
                    block.getSuccessorCount() == 1 && block.getEndNode() instanceof AbstractEndNode &&
                            (!(block.getFirstSuccessor().getBeginNode() instanceof LoopBeginNode) || block.isLoopEnd())) {
                // the finished path is attached to the split frame it belongs to
                attachPath(state.getBlocks());
            }
        }
        return state;
    }

    /**
     * Callback when merging block states.
     *
     * @param merge  Merge block where states are merged.
     * @param states State sets being merged.
     */
    protected BlockPath mergeStates(HIRBlock merge, List<BlockPath> states) {
        // Before the merge block is processed, complete frames whose split block does not dominate
        // it are popped; a split that dominates the merge stays open because the merge still lies
        // inside it. The loop stops at the first incomplete frame so that frames below are never
        // popped ahead of it.
        while (!blockStack.isEmpty() && !AbstractControlFlowGraph.dominates(blockStack.peek().getBlock(), merge)) {
            if (!popFinishedSplit()) {
                break;
            }
        }
        // The merge block starts a new empty path; incoming paths were already attached when their
        // last block ended in an AbstractEndNode.
        return new BlockPath();
    }

    /**
     * Returns a fresh block path for the copied state.
     *
     * @param oldState The block path to copy.
     * @return A new, empty block path.
     */
    protected BlockPath copyState(BlockPath oldState) {
        // Every state handed out through cloneState starts with no blocks, whatever oldState
        // holds.
        return new BlockPath();
    }

    /**
     * Callback when processing loops.
     *
     * @param loop      Encountered loop.
     * @param initstate Block path state prior to reaching this loop.
     */
    protected List<BlockPath> iterateLoop(CFGLoop<HIRBlock> loop, BlockPath initstate) {
        // Runs a nested iteration from the header with the state reaching the loop, stopping at
        // any block outside this loop that is not a loop header; the map holds the state at each
        // stopping point, looked up below by end node or begin node.
        EconomicMap<FixedNode, BlockPath> states =
                ReentrantBlockIterator.apply(this, loop.getHeader(), initstate, b -> b.getLoop() != loop && !b.isLoopHeader());
        HIRBlock header = loop.getHeader();
        // Predecessor 0 of the header is the entry edge, so predecessorCount - 1 counts the back
        // edges; e.g. a header with 3 predecessors gets 2 end states.
        ReentrantBlockIterator.LoopInfo<BlockPath> info = new ReentrantBlockIterator.LoopInfo<>(header.getPredecessorCount() - 1, loop.getLoopExits().size());
        for (int i = 1; i < header.getPredecessorCount(); i++) {
            BlockPath predState = states.get(header.getPredecessorAt(i).getEndNode());
            info.endStates.add(copyState(predState));
        }
        // Exit states follow the order of loop.getLoopExits(); each exit must have a single
        // predecessor and an entry in states, which the asserts check when assertions are enabled.
        for (HIRBlock b : loop.getLoopExits()) {
            assert b.getPredecessorCount() == 1;
            assert states.containsKey(b.getBeginNode()) : b.getBeginNode() + " " + states;
            BlockPath exitState = states.get(b.getBeginNode());
            info.exitStates.add(exitState);
        }
        // Only the exit states are returned to the iterator; the end states gathered above stay in
        // the local info.
        return info.exitStates;
    }

    /**
     * These overrides are the iterator's callbacks, and each one forwards to the matching method
     * above.
     */
    @Override
    protected List<BlockPath> processLoop(CFGLoop<HIRBlock> loop, BlockPath initialState) {
        return iterateLoop(loop, initialState);
    }

    @Override
    protected BlockPath cloneState(BlockPath oldState) {
        return copyState(oldState);
    }

    @Override
    protected BlockPath merge(HIRBlock merge, List<BlockPath> states) {
        return mergeStates(merge, states);
    }

    @Override
    protected BlockPath processBlock(HIRBlock block, BlockPath currentState) {
        return visitBlock(block, currentState);
    }

    @Override
    protected BlockPath getInitialState() {
        return createState();
    }

    private SplitFrame findEnclosingSplit(HIRBlock block) {
        // Returns the innermost frame having any successor that dominates block, so a block inside
        // nested branches gets its nearest enclosing split; null means the block lies in no open
        // split's branch.
        for (SplitFrame splitFrame : blockStack) {
            for (int i = 0; i < splitFrame.getBlock().getSuccessorCount(); i++) {
                if (AbstractControlFlowGraph.dominates(splitFrame.getBlock().getSuccessorAt(i), block)) {
                    return splitFrame;
                }
            }
        }
        return null;
    }

    private void attachPath(List<HIRBlock> blocks) {
        // A path goes to the innermost frame whose matchesBranch accepts its first block's begin
        // node; failing that, to the innermost split whose block dominates its first block; if
        // neither exists, the path is not recorded. Requires a non-empty list.
        if (!tryAttachToBranch(blocks)) {
            attachToDominator(blocks);
        }
    }

    private boolean tryAttachToBranch(List<HIRBlock> blocks) {
        for (SplitFrame splitFrame : blockStack) {
            if (splitFrame.matchesBranch(blocks.get(0).getBeginNode())) {
                splitFrame.addToBranch(blocks);
                return true;
            }
        }
        return false;
    }

    private void attachToDominator(List<HIRBlock> blocks) {
        for (SplitFrame sf : blockStack) {
            if (AbstractControlFlowGraph.dominates(sf.getBlock(), blocks.get(0))) {
                sf.addDominatedPath(blocks);
                return;
            }
        }
    }

    private boolean popFinishedSplit() {
        // Only the top frame may be popped, and only once it is complete. Popping before
        // attachPath limits the search to the frames below, so the path that led into this split
        // lands in an enclosing split's branch or dominated paths.
        if (blockStack.size() > 0 && blockStack.peek().isComplete()) {
            SplitFrame sf = blockStack.pop();
            recordSplit(sf);
            attachPath(sf.getPath());
            return true;
        }
        return false;
    }

    private void recordSplit(SplitFrame frame) {
        ControlSplitNode csn = frame.getSplitNode();
        // All block, predecessor and branch instruction data below are computed against this
        // schedule.
        StructuredGraph.ScheduleResult sched = g.getLastSchedule();
        SplitFrame parent = frame.getParent();
        // The parent frame was pushed only because its block ends in a ControlSplitNode, so the
        // cast holds; a top-level split has a null parent node.
        ControlSplitNode parentNode = parent != null ? (ControlSplitNode) parent.getBlock().getEndNode() : null;

        // collect block information
        HIRBlock block = frame.getBlock();
        ExtractGraphMLFeaturesBasePhase.a blockData = ExtractGraphMLFeaturesBasePhase.a(List.of(block), sched);
        int blockAragName = blockData.y();
        int blockAragGlobal = blockData.z();
        int blockUnaryInstructions = blockData.A();
        int blockBinaryInstructions = blockData.B();

        // collect instruction features from the dominated path
        List dominatedPath = frame.getPath();
        Class nodeClass = csn.getClass();
        // Stays null for any split that is not an IfNode.
        Class conditionType = null;
        if (csn instanceof IfNode in) {
            conditionType = in.condition().getClass();
        }
        // The same depth is stored in splitDepths once this split is recorded.
        int depth = depthOf(frame);
        int dominatedPathDepth = ExtractGraphMLFeaturesBasePhase.d(dominatedPath);
        // dominatorPathDepth is the split block's depth in the dominator tree; jumpTargets counts
        // the edges entering it, e.g. 2 for a split block reached from two predecessors.
        int dominatorPathDepth = block.getDominatorDepth();
        int jumpTargets = block.getPredecessorCount();
        EconomicMap blockFeatures =
                ExtractGraphMLFeaturesBasePhase.a(Collections.singletonList(block), sched, true);
        // Gathers every predecessor block of the split block for the predecessor features.
        ArrayList<HIRBlock> preds = new ArrayList<>(block.getPredecessorCount());
        for (int i = 0; i < block.getPredecessorCount(); i++) {
            preds.add((HIRBlock) block.getPredecessorAt(i));
        }
        EconomicMap predFeatures =
                ExtractGraphMLFeaturesBasePhase.a(preds, sched, true);

        ControlSplitFeatures features = new ControlSplitFeatures(
                g.method(), csn, parentNode, nodeClass, conditionType, depth,
                dominatedPathDepth, dominatorPathDepth, block, blockAragName, blockAragGlobal,
                blockUnaryInstructions, blockBinaryInstructions, blockFeatures, jumpTargets, predFeatures);

        // collect instruction features per branch.
        UnmodifiableMapCursor<AbstractBeginNode, List<HIRBlock>> entries = frame.getBranches().getEntries();
        // Each entry maps a branch's begin node to the blocks attached to that branch, and each
        // one adds one branch to the features.
        while (entries.advance()) {
            AbstractBeginNode beginNode = entries.getKey();
            List<HIRBlock> blocks = entries.getValue();
            // Needs every split ending a block of this branch to be recorded already; inner frames
            // are popped first, and maxSplitDepth stops the build with GraalError otherwise.
            int splitDepthBranch = maxSplitDepth(blocks);
            int branchDepth = ExtractGraphMLFeaturesBasePhase.d(blocks);
            int dominatedBranches = ExtractGraphMLFeaturesBasePhase.e(blocks);
            int branchesCount = ExtractGraphMLFeaturesBasePhase.b(blocks);
            ExtractGraphMLFeaturesBasePhase.a branchData = ExtractGraphMLFeaturesBasePhase.a(blocks, sched);
            int aragNameBranch = branchData.y();
            int aragGlobalBranch = branchData.z();
            int unaryInstructionsBranch = branchData.A();
            int binaryInstructionsBranch = branchData.B();
            List schedule = ExtractGraphMLFeaturesBasePhase.a((Iterable<HIRBlock>) blocks, sched);
            EconomicMap featuresBranch = ExtractGraphMLFeaturesBasePhase.a(blocks, sched, false);
            features.addBranch(beginNode, blocks, beginNode.getClass(), splitDepthBranch, branchDepth,
                    dominatedBranches, branchesCount, aragNameBranch, aragGlobalBranch, unaryInstructionsBranch,
                    binaryInstructionsBranch, schedule, featuresBranch);
        }

        provider.a(DebugFormat.describeGraph(g), csn, features);
        // Storing the depth makes this split visible to maxSplitDepth when its enclosing split is
        // recorded.
        splitDepths.put(csn, depth);
    }

    private static int depthOf(SplitFrame frame) {
        // Returns 0 for a null frame; recordSplit always passes the popped frame.
        if (frame == null) {
            return 0;
        } else {
            return frame.getDepth();
        }
    }

    // Returns the maximum split depth of any of the given blocks.
    private int maxSplitDepth(Iterable<HIRBlock> blocks) {
        // Starts at 0, so a branch without split blocks yields 0; e.g. blocks ending in splits
        // recorded at depths 2 and 1, plus one plain block, yield 2.
        int currentMax = 0;
        for (HIRBlock block : blocks) {
            if (block.getEndNode() instanceof ControlSplitNode cs) {
                GraalError.guarantee(splitDepths.containsKey(cs), "Fatal Error: invalid traversal.");
                int splitDepth = splitDepths.get(cs);
                if (splitDepth > currentMax) {
                    currentMax = splitDepth;
                }
            }
        }
        return currentMax;
    }
}
