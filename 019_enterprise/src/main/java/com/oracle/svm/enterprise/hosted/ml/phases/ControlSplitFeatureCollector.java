/*
 * Walks a graph's control-flow blocks with Graal's reentrant block iterator and collects the
 * blocks that belong to each branch of each control split it meets. It turns each finished split
 * into a ControlSplitFeatures record and passes that record to the feature provider. processBlock
 * pushes a SplitState for a block ending in a control split; any other block is appended to the
 * current BlockPath, and the path is flushed to the innermost matching pending split when it
 * reaches a return or a forward end. merge and run pop completed splits off the stack; popping
 * records the split's features and then hands its blocks to the enclosing split. splitDepths keeps
 * each recorded split's depth so that outer splits can read the depth of splits nested in their
 * branches, which requires inner splits to be popped first.
 */
package com.oracle.svm.enterprise.hosted.ml.phases;

import com.oracle.graal.compiler.enterprise.ml.phases.ExtractGraphMLFeaturesBasePhase;
import com.oracle.svm.enterprise.hosted.ml.features.ControlSplitFeatures;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;

import org.graalvm.collections.EconomicMap;
import org.graalvm.collections.Equivalence;
import org.graalvm.collections.UnmodifiableMapCursor;
import jdk.graal.compiler.core.common.cfg.AbstractControlFlowGraph;
import jdk.graal.compiler.core.common.cfg.Loop;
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

class ControlSplitFeatureCollector
        extends ReentrantBlockIterator.BlockIteratorClosure<BlockPath> {
    private final StructuredGraph graph;
    /**
     * Feature sink; recordSplitFeatures passes it the graph id as a string, the split node and the
     * assembled record.
     */
    private final com.oracle.graal.compiler.enterprise.ml.features.provider.a<Node, com.oracle.graal.compiler.enterprise.ml.features.c> features;

    /**
     * Pending splits with the innermost on top: a LinkedList used as a Deque pushes, peeks and
     * pops at its head and iterates from the head, so every search below tries the most recently
     * pushed split first.
     */
    private final Deque<SplitState> splitStack;
    private final EconomicMap<ControlSplitNode, Integer> splitDepths;

    ControlSplitFeatureCollector(StructuredGraph graph,
            com.oracle.graal.compiler.enterprise.ml.features.provider.a<Node, com.oracle.graal.compiler.enterprise.ml.features.c> features) {
        this.graph = graph;
        this.features = features;
        this.splitStack = new LinkedList<>();
        this.splitDepths = EconomicMap.create(Equivalence.DEFAULT);
    }

    /**
     * After the walk, every split still on the stack must be complete; popping top-down records
     * inner splits before outer ones, and an incomplete split at the top raises a fatal error.
     */
    public void run(HIRBlock entryBlock) {
        ReentrantBlockIterator.apply(this, entryBlock);
        while (!splitStack.isEmpty()) {
            if (!popCompletedSplit()) {
                GraalError.shouldNotReachHere("Fatal Error: invalid graph walk.");
            }
        }
    }

    @Override
    protected BlockPath getInitialState() {
        return new BlockPath();
    }

    @Override
    protected BlockPath processBlock(HIRBlock block, BlockPath state) {
        // A block ending in a control split opens a new pending split, which receives the path
        // gathered so far and the innermost split whose successor dominates this block. The path
        // is then cleared so the successor branches start collecting from empty, and the split
        // block itself is not appended here.
        if (block.getEndNode() instanceof ControlSplitNode) {
            splitStack.push(new SplitState(block, state.getBlocks(), findEnclosingSplit(block)));
            state.clear();
        } else {
            state.addBlock(block);
            // The path is flushed when it ends: at a block with no successors, at a forward end
            // into a merge, or at a loop end. A forward end into a loop header keeps the path in
            // the returned state, so it carries into the loop walk. For example, a block ending in
            // an EndNode into an if-merge flushes, while the block entering a loop does not.
            if (block.getSuccessorCount() == 0 ||
                    // an end node -> propagate blocks to the successor if not a
                    // loop header,
                    // or it is a loop end
                    (block.getSuccessorCount() == 1 &&
                            block.getEndNode() instanceof AbstractEndNode &&
                            (!(block.getFirstSuccessor().getBeginNode() instanceof LoopBeginNode) || block.isLoopEnd())
                    )
            ) {
                propagateBlocks(state.getBlocks());
            }
        }
        return state;
    }

    @Override
    protected BlockPath merge(HIRBlock merge, List<BlockPath> blocks) {
        // Completed splits that do not dominate the merge block are popped, so their features are
        // recorded and their blocks handed on; popping stops at the first split that dominates the
        // merge or is still incomplete. The incoming paths are ignored because each predecessor
        // already flushed its path at its forward end, and the merge block begins a fresh path.
        while (!splitStack.isEmpty() &&
                !AbstractControlFlowGraph.dominates(splitStack.peek().getBlock(), merge)) {
            if (!popCompletedSplit()) {
                break;
            }
        }
        return new BlockPath();
    }

    @Override
    protected BlockPath cloneState(BlockPath state) {
        // loop back edges start with an empty path
        return new BlockPath();
    }

    @Override
    protected List<BlockPath> processLoop(Loop<HIRBlock> loop, BlockPath initialState) {
        // Walks the loop body from the header, starting with the state that reached the loop. The
        // predicate stops at blocks outside this loop unless they are loop headers, so inner loops
        // are still walked. The returned map is read below at the end node of each back-edge
        // predecessor and at the begin node of each exit.
        EconomicMap<FixedNode, BlockPath> blockEndStates =
                ReentrantBlockIterator.apply(
                        this,
                        (HIRBlock)loop.getHeader(),
                        initialState,
                        b -> (b.getLoop() != loop && !b.isLoopHeader()));

        HIRBlock header = (HIRBlock)loop.getHeader();
        // Predecessor 0 of a loop header is its forward entry and the rest are back edges, so a
        // header with 3 predecessors has 2 back edges.
        int backEdgeCount = header.getPredecessorCount() - 1;
        ReentrantBlockIterator.LoopInfo<BlockPath> info =
                new ReentrantBlockIterator.LoopInfo<>(backEdgeCount, loop.getLoopExits().size());

        // populate backEdges
        for (int i = 1; i < header.getPredecessorCount(); i++) {
            BlockPath endState = blockEndStates.get(header.getPredecessorAt(i).getEndNode());
            info.endStates.add(cloneState(endState));
        }

        // populate exit states
        for (HIRBlock b : loop.getLoopExits()) {
            // Each exit block must have exactly one predecessor and a state recorded at its begin
            // node; the returned list follows the order of loop.getLoopExits(), while endStates is
            // filled but not returned.
            assert (b.getPredecessorCount() == 1);
            assert blockEndStates.containsKey(b.getBeginNode()) : b.getBeginNode() + " " + blockEndStates;
            BlockPath exitState = blockEndStates.get(b.getBeginNode());
            info.exitStates.add(exitState);
        }

        return info.exitStates;
    }

    /**
     * Returns the most recently pushed split that has a successor dominating the block, or null
     * when no pending split has one.
     */
    private SplitState findEnclosingSplit(HIRBlock block) {
        for (SplitState s : splitStack) {
            for (int i = 0; i < s.getBlock().getSuccessorCount(); i++) {
                if (AbstractControlFlowGraph.dominates(s.getBlock().getSuccessorAt(i), block)) {
                    return s;
                }
            }
        }
        return null;
    }

    /**
     * The list must be non-empty because both searches read its first block. A path that starts a
     * branch of a pending split is filed under that branch; otherwise it goes to the innermost
     * split dominating its first block. If no split dominates that block, the blocks are not
     * recorded.
     */
    private void propagateBlocks(List<HIRBlock> blocks) {
        if (!tryAddToBranch(blocks)) {
            addToDominatingSplit(blocks);
        }
    }

    //
    // Adds the blocks to the branch of a pending split that begins with the
    // first of the blocks.
    //
    private boolean tryAddToBranch(List<HIRBlock> blocks) {
        for (SplitState s : splitStack) {
            if (s.containsBegin(blocks.get(0).getBeginNode())) {
                s.addToBranch(blocks);
                return true;
            }
        }
        return false;
    }

    private void addToDominatingSplit(List<HIRBlock> blocks) {
        for (SplitState s : splitStack) {
            if (AbstractControlFlowGraph.dominates(s.getBlock(), blocks.get(0))) {
                s.addBlocks(blocks);
                return;
            }
        }
    }

    /**
     * Pops only the top split, and only when it is complete. Its features are recorded before its
     * blocks move to the enclosing split, so its depth is already in splitDepths when the
     * enclosing split is recorded. Returns false on an empty stack or an incomplete top, which is
     * how callers stop popping.
     */
    private boolean popCompletedSplit() {
        if (splitStack.size() > 0 && splitStack.peek().isComplete()) {
            SplitState cur = splitStack.pop();
            recordSplitFeatures(cur);
            propagateBlocks(cur.getBlocks());
            return true;
        } else {
            return false;
        }
    }

    private void recordSplitFeatures(SplitState cur) {
        ControlSplitNode splitNode = cur.getSplitNode();

        // First, get the structured graph schedule.
        StructuredGraph.ScheduleResult schedule = graph.getLastSchedule();

        // The parent's split block ends in the parent's control split node; a top-level split gets
        // null.
        SplitState enclosing = cur.getParent();
        ControlSplitNode enclosingNode =
                (enclosing != null ? (ControlSplitNode)enclosing.getBlock().getEndNode() : null);
        Class<?> splitNodeType = splitNode.getClass();
        Class<?> conditionType = null;
        // Only an IfNode supplies a condition type; other split kinds keep null.
        if (splitNode instanceof IfNode) {
            conditionType = ((IfNode)splitNode).condition().getClass();
        }
        HIRBlock splitBlock = cur.getBlock();

        int ownX;
        int ownY;
        int ownZ;
        int ownI;
        List<HIRBlock> splitBlocks = cur.getBlocks();

        ExtractGraphMLFeaturesBasePhase.a features = ExtractGraphMLFeaturesBasePhase.a(List.of(splitBlock), schedule);
        ownX = features.x();
        ownY = features.y();
        ownZ = features.z();
        ownI = features.A();

        int splitDepth = depthOf(cur);
        int branchSize = ExtractGraphMLFeaturesBasePhase.c(splitBlocks);

        int domTreeDepth = splitBlock.getDominatorDepth();
        int predCount = splitBlock.getPredecessorCount();

        EconomicMap blockStats =
                ExtractGraphMLFeaturesBasePhase.a(Collections.singletonList(splitBlock), schedule, true);

        ArrayList<HIRBlock> tmpPred = new ArrayList<>(splitBlock.getPredecessorCount());
        for (int i = 0; i < splitBlock.getPredecessorCount(); i++) {
            HIRBlock p = (HIRBlock)splitBlock.getPredecessorAt(i);
            tmpPred.add(p);
        }
        EconomicMap predBlocksStats =
                ExtractGraphMLFeaturesBasePhase.a(tmpPred, schedule, true);

        ControlSplitFeatures feature = new ControlSplitFeatures(
                graph.method(), splitNode, enclosingNode, splitNodeType, conditionType,
                splitDepth, branchSize,
                domTreeDepth, splitBlock,
                ownX, ownY, ownZ, ownI,
                blockStats,
                predCount, predBlocksStats);

        // One entry per branch, keyed by the begin node that starts it; every branch is added to
        // the same feature record.
        for (UnmodifiableMapCursor<AbstractBeginNode, List<HIRBlock>> c = cur.getBranches().getEntries(); c.advance();) {
            AbstractBeginNode key = c.getKey();
            List<HIRBlock> blocks = c.getValue();

            // Deepest split recorded inside this branch, 0 if it holds none; for example, inner
            // splits recorded at depths 2 and 3 give 3.
            int nestedDepth = maxSplitDepth(blocks);
            int b1_metric = ExtractGraphMLFeaturesBasePhase.c(blocks);
            int b2_metric = ExtractGraphMLFeaturesBasePhase.d(blocks);
            int b3_metric = ExtractGraphMLFeaturesBasePhase.b(blocks);

            int bX;
            int bY;
            int bZ;
            int bI;

            ExtractGraphMLFeaturesBasePhase.a result = ExtractGraphMLFeaturesBasePhase.a(blocks, schedule);
            bX = result.x();
            bY = result.y();
            bZ = result.z();
            bI = result.A();

            List allVerts = ExtractGraphMLFeaturesBasePhase.a((Iterable<HIRBlock>) blocks, schedule);
            EconomicMap allStats = ExtractGraphMLFeaturesBasePhase.a(blocks, schedule, false);

            feature.addBranch(key, blocks, key.getClass(), nestedDepth, b1_metric, b2_metric, b3_metric,
                    bX, bY, bZ, bI,
                    allVerts, allStats);
        }

        // Store the assembled features into the provider.
        this.features.a(Long.toString(graph.graphId()), splitNode, feature);

        // Stored last so that an enclosing split popped later finds this depth in maxSplitDepth.
        splitDepths.put(splitNode, Integer.valueOf(splitDepth));
    }

    private static int depthOf(SplitState s) {
        return (s == null) ? 0 : s.getDepth();
    }

    /**
     * Only blocks ending in a control split count. Each such split must already be in splitDepths,
     * otherwise the guarantee fails, which catches an outer split being popped before a split
     * nested in its branch.
     */
    private int maxSplitDepth(Iterable<HIRBlock> blocks) {
        int max = 0;
        for (HIRBlock b : blocks) {
            if (b.getEndNode() instanceof ControlSplitNode) {
                ControlSplitNode inner = (ControlSplitNode)b.getEndNode();
                jdk.graal.compiler.debug.GraalError
                        .guarantee(splitDepths.containsKey(inner),
                                "Fatal Error: invalid traversal.");
                int d = splitDepths.get(inner);
                if (d > max) {
                    max = d;
                }
            }
        }
        return max;
    }
}
