/*
 * Collects ML features for every control split in a structured graph by walking its control-flow
 * blocks with a reentrant block iterator. Each walk state carries a path of consecutive non-split
 * blocks. When a split is reached, its block and the path leading to it are pushed as an
 * environment on a stack. Finished paths are attached to the innermost environment as a branch or
 * a suffix. At merges and at the end of the walk, completed environments are popped from the
 * stack. Popped splits have their block- and branch-level features sent to the consumer, and their
 * blocks are passed on to the enclosing split.
 */
package com.oracle.svm.enterprise.hosted.ml.phases;

import static com.oracle.graal.compiler.enterprise.ml.phases.ExtractGraphMLFeaturesBasePhase.getHistogramFeatures;
import static com.oracle.graal.compiler.enterprise.ml.phases.ExtractGraphMLFeaturesBasePhase.getInvokes;
import static com.oracle.graal.compiler.enterprise.ml.phases.ExtractGraphMLFeaturesBasePhase.getLoopDepth;
import static com.oracle.graal.compiler.enterprise.ml.phases.ExtractGraphMLFeaturesBasePhase.getMaxLoopDepth;
import static com.oracle.graal.compiler.enterprise.ml.phases.ExtractGraphMLFeaturesBasePhase.getNrBlocks;
import static com.oracle.graal.compiler.enterprise.ml.phases.ExtractGraphMLFeaturesBasePhase.getStaticEstimationsFeatures;

import com.oracle.graal.compiler.enterprise.ml.features.GraphMLFeatures;
import com.oracle.graal.compiler.enterprise.ml.features.provider.GraphMLFeaturesConsumer;
import com.oracle.graal.compiler.enterprise.ml.phases.ExtractGraphMLFeaturesBasePhase.StaticEstimationsFeaturesRecord;
import com.oracle.svm.enterprise.hosted.ml.features.ControlSplitFeatures;
import com.oracle.svm.enterprise.hosted.ml.features.provider.MLIDProvider;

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
import jdk.graal.compiler.nodes.LogicNode;
import jdk.graal.compiler.nodes.LoopBeginNode;
import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.nodes.StructuredGraph.ScheduleResult;
import jdk.graal.compiler.nodes.cfg.HIRBlock;
import jdk.graal.compiler.phases.graph.ReentrantBlockIterator;
import jdk.vm.ci.meta.ResolvedJavaMethod;

import org.graalvm.collections.EconomicMap;
import org.graalvm.collections.Equivalence;
import org.graalvm.collections.MapCursor;

class TraversalClosure extends ReentrantBlockIterator.BlockIteratorClosure<TraversalState> {

    private final StructuredGraph graph;
    private final GraphMLFeaturesConsumer<Node, GraphMLFeatures> consumer;

    /**
     * Environments of splits whose branches are still being gathered, innermost on top; push and
     * iteration both start at the head, so every scan below visits inner splits before outer ones.
     */
    private final Deque<ControlSplitEnv> stack;
    /**
     * Depth recorded for each split once its features have been emitted; enclosing splits read it
     * to compute the deepest split nested in a branch.
     */
    private final EconomicMap<ControlSplitNode, Integer> depths;

    TraversalClosure(StructuredGraph graph, GraphMLFeaturesConsumer<Node, GraphMLFeatures> consumer) {
        this.graph = graph;
        this.consumer = consumer;
        this.stack = new LinkedList<>();
        this.depths = EconomicMap.create(Equivalence.DEFAULT);
    }

    /**
     * The iterator run fills and partly drains the stack, so whatever remains afterwards belongs
     * to splits whose region reaches the end of the walk.
     */
    public void traverseAndExtract(HIRBlock start) {
        ReentrantBlockIterator.apply(this, start);
        // flush last blocks
        while (!stack.isEmpty()) {
            // Each remaining environment must already be complete; an unfinished one means some
            // branch path never arrived, which is treated as an error rather than silently
            // dropped.
            if (!tryTrimStack()) {
                throw GraalError.shouldNotReachHere("Fatal Error: invalid graph walk.");
            }
        }
    }

    @Override
    protected TraversalState getInitialState() {
        return new TraversalState();
    }

    @Override
    protected TraversalState processBlock(HIRBlock block, TraversalState currentState) {
        // A block ending in a control split ends the current path instead of joining it, so branch
        // paths start at the split's successors.
        if (block.getEndNode() instanceof ControlSplitNode) {
            // process control split
            stack.push(new ControlSplitEnv(block, currentState.getPath(), tryFindParentStack(block)));
            currentState.clearPath();
        } else {
            // process single block
            currentState.expandPath(block);
            // A path ends at a block with no successors (for example a return), or at a block with
            // one successor reached through an end node, unless that successor is a loop header
            // entered by a forward end. A back edge still ends the path because the block is a
            // loop end, while a block with one ordinary successor keeps extending the same path.
            if (block.getSuccessorCount() == 0 || (block.getSuccessorCount() == 1 && block.getEndNode() instanceof AbstractEndNode && (!(block.getFirstSuccessor().getBeginNode() instanceof LoopBeginNode) || block.isLoopEnd()))) {
                // non-cs block terminates path, consume stack
                tryPropagateStack(currentState.getPath());
            }
        }
        // propagate path to successors
        return currentState;
    }

    @Override
    protected TraversalState merge(HIRBlock merge, List<TraversalState> states) {
        // A split that does not dominate the merge has its whole region behind it, so it is popped
        // and emitted; the loop stops at the first split that still dominates the merge.
        while (!stack.isEmpty() && !AbstractControlFlowGraph.dominates(stack.peek().getBlock(), merge)) {
            // We can be sure we merge all the paths that we can merge.
            if (!tryTrimStack()) {
                // The top split still waits for a branch, so trimming stops here and the merge
                // starts with an empty path.
                return new TraversalState();
            }
        }
        return new TraversalState();
    }

    @Override
    protected TraversalState cloneState(TraversalState oldState) {
        // Every successor of a split begins with an empty path rather than a copy, because the
        // split's environment already holds the blocks before it.
        return new TraversalState();
    }

    @Override
    protected List<TraversalState> processLoop(CFGLoop<HIRBlock> loop, TraversalState initialState) {

        // The loop body is walked with this same closure from its header, and the walk stops at
        // blocks outside this loop that are not loop headers; the stack is shared, so splits
        // inside the loop are handled during this walk.
        EconomicMap<FixedNode, TraversalState> blockEndStates = ReentrantBlockIterator.apply(this, ((HIRBlock) loop.getHeader()), initialState, (block) -> block.getLoop() != loop && !block.isLoopHeader());

        HIRBlock loopHeader = loop.getHeader();
        ReentrantBlockIterator.LoopInfo<TraversalState> info = new ReentrantBlockIterator.LoopInfo<>(loopHeader.getPredecessorCount() - 1, loop.getLoopExits().size());

        // Predecessor 0 is skipped, matching the predecessorCount - 1 end states declared above,
        // so only the predecessors from index 1 upward are read.
        for (int i = 1; i < loopHeader.getPredecessorCount(); i++) {
            TraversalState endState = blockEndStates.get(loopHeader.getPredecessorAt(i).getEndNode());
            info.endStates.add(cloneState(endState));
        }

        for (HIRBlock loopExit : loop.getLoopExits()) {
            assert loopExit.getPredecessorCount() == 1;
            assert blockEndStates.containsKey(loopExit.getBeginNode()) : loopExit.getBeginNode() + " " + blockEndStates;
            TraversalState exitState = blockEndStates.get(loopExit.getBeginNode());
            info.exitStates.add(exitState);
        }

        // Only the exit states are handed back, so the walk continues after the loop from each
        // exit's recorded state.
        return info.exitStates;
    }

    /**
     * Returns the innermost split with a successor that dominates the block, which makes it the
     * parent of a split ending that block; returns null for a split at top level.
     */
    private ControlSplitEnv tryFindParentStack(HIRBlock block) {
        for (ControlSplitEnv tmp : stack) {
            for (int i = 0; i < tmp.getBlock().getSuccessorCount(); i++) {
                HIRBlock tmpSuccessor = tmp.getBlock().getSuccessorAt(i);
                if (AbstractControlFlowGraph.dominates(tmpSuccessor, block)) {
                    return tmp;
                }
            }
        }
        return null;
    }

    private void tryPropagateStack(List<HIRBlock> path) {
        if (!tryAddBranchStack(path)) {
            tryAddSuffixStack(path);
        }
    }

    /**
     * A path whose first block begins at one of a split's branch starts becomes that branch; only
     * the first matching environment, scanning from the top, receives it.
     */
    private boolean tryAddBranchStack(List<HIRBlock> path) {
        for (ControlSplitEnv tmpCond : stack) {
            if (tmpCond.checkBranch(path.get(0).getBeginNode())) {
                tmpCond.addBranch(path);
                return true;
            }
        }
        return false;
    }

    /**
     * Otherwise the path is added as a suffix of the innermost split that dominates its first
     * block; if none does, the path is not recorded anywhere.
     */
    private void tryAddSuffixStack(List<HIRBlock> path) {
        for (ControlSplitEnv tmpCond : stack) {
            if (AbstractControlFlowGraph.dominates(tmpCond.getBlock(), path.get(0))) {
                tmpCond.addSuffix(path);
                return;
            }
        }
    }

    /**
     * Only the top environment can be popped, and only once it reports processed, so inner splits
     * are always emitted before the splits enclosing them.
     */
    private boolean tryTrimStack() {
        if (stack.size() > 0 && stack.peek().processed()) {
            ControlSplitEnv onTop = stack.pop();

            extractControlSplitFeatures(onTop);

            // Propagate stack
            tryPropagateStack(onTop.getBlocks());

            return true;
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    private void extractControlSplitFeatures(ControlSplitEnv csEnv) {
        ControlSplitNode controlSplitNode = csEnv.getControlSplit();

        ScheduleResult schedule = graph.getLastSchedule();

        ControlSplitEnv parentEnv = csEnv.getParent();
        // The parent environment's block ends in the parent split, so the cast holds whenever a
        // parent was found.
        ControlSplitNode parentNode = (parentEnv != null) ? (ControlSplitNode) parentEnv.getBlock().getEndNode() : null;

        HIRBlock block = csEnv.getBlock();

        // Static size and cycle estimates here cover only the split block itself; branches get
        // their own estimates below.
        StaticEstimationsFeaturesRecord staticEstimationFeatures = getStaticEstimationsFeatures(List.of(block), schedule);
        int blockEstimatedAssemblySize = staticEstimationFeatures.assemblySize();
        int blockEstimatedCPUCycles = staticEstimationFeatures.cpuCycles();
        int blockEstimatedCPUCheap = staticEstimationFeatures.cpuCheap();
        int blockEstimatedCPUExpensive = staticEstimationFeatures.cpuExpensive();

        List<HIRBlock> blocks = csEnv.getBlocks();
        Class<? extends ControlSplitNode> csType = controlSplitNode.getClass();

        Class<? extends LogicNode> csConditionType = null;
        if (controlSplitNode instanceof IfNode) {
            csConditionType = ((IfNode) controlSplitNode).condition().getClass();
        }

        // Split depth comes from the environment; csEnv is never null here, so the zero case of
        // the helper is not taken.
        int csDepth = getControlSplitDepth(csEnv);
        int loopDepth = getLoopDepth(blocks);
        int dominatorDepth = block.getDominatorDepth();
        int predecessorsCount = block.getPredecessorCount();

        // get dataflow features at block level
        EconomicMap<Class<?>, Integer> blockDataflowHistogram = getHistogramFeatures(Collections.singletonList(block), schedule, true);

        // get dataflow features at predecessors level
        ArrayList<HIRBlock> predList = new ArrayList<>(block.getPredecessorCount());
        // Predecessors are collected in index order so the histogram spans every block flowing
        // into the split block.
        for (int i = 0; i < block.getPredecessorCount(); i++) {
            predList.add(block.getPredecessorAt(i));
        }
        EconomicMap<Class<?>, Integer> predecessorsDataflowHistogram = getHistogramFeatures(predList, schedule, true);

        ControlSplitFeatures controlSplitFeatures = new ControlSplitFeatures(graph.method(), controlSplitNode, parentNode, csType, csConditionType,
                        csDepth, loopDepth, dominatorDepth, block, blockEstimatedAssemblySize, blockEstimatedCPUCycles, blockEstimatedCPUCheap, blockEstimatedCPUExpensive, blockDataflowHistogram,
                        predecessorsCount, predecessorsDataflowHistogram);

        MapCursor<AbstractBeginNode, List<HIRBlock>> entries = csEnv.getBranchesPaths().getEntries();
        while (entries.advance()) {
            AbstractBeginNode branchBeginNode = entries.getKey();
            List<HIRBlock> branchPath = entries.getValue();

            // Nested splits on this branch were popped and emitted before this one, so their
            // depths are already recorded.
            int branchMaxCSDepth = getMaxControlSplitDepth(branchPath);
            int branchLoopDepth = getLoopDepth(branchPath);
            int branchMaxLoopDepth = getMaxLoopDepth(branchPath);
            int branchBlocks = getNrBlocks(branchPath);

            StaticEstimationsFeaturesRecord branchStaticEstimationFeatures = getStaticEstimationsFeatures(branchPath, schedule);
            int branchEstimatedAssemblySize = branchStaticEstimationFeatures.assemblySize();
            int branchEstimatedCPUCycles = branchStaticEstimationFeatures.cpuCycles();
            int branchEstimatedCPUCheap = branchStaticEstimationFeatures.cpuCheap();
            int branchEstimatedCPUExpensive = branchStaticEstimationFeatures.cpuExpensive();

            List<ResolvedJavaMethod> branchInvokeFeatures = getInvokes(branchPath, schedule);
            EconomicMap<Class<?>, Integer> branchHistogramFeatures = getHistogramFeatures(branchPath, schedule, false);

            controlSplitFeatures.addBranch(branchBeginNode, branchPath, branchBeginNode.getClass(), branchMaxCSDepth, branchLoopDepth, branchMaxLoopDepth, branchBlocks, branchEstimatedAssemblySize,
                            branchEstimatedCPUCycles,
                            branchEstimatedCPUCheap, branchEstimatedCPUExpensive, branchInvokeFeatures, branchHistogramFeatures);
        }

        consumer.putFeatures(MLIDProvider.getGraphID(graph), controlSplitNode, controlSplitFeatures);
        // Stored after emission so that a later, enclosing split finds this depth when scanning
        // its branch paths.
        depths.put(controlSplitNode, csDepth);
    }

    private static int getControlSplitDepth(ControlSplitEnv container) {
        if (container == null) {
            return 0;
        } else {
            return container.getDepth();
        }
    }

    /**
     * Returns the largest recorded depth among blocks of the path that end in a split, or 0 when
     * none do; for splits at depths 1 and 3 on the path the result is 3. An unrecorded split fails
     * the guarantee, since it would mean the traversal order was broken.
     */
    private int getMaxControlSplitDepth(Iterable<HIRBlock> path) {
        int maxCSDepth = 0;
        for (HIRBlock b : path) {
            if (b.getEndNode() instanceof ControlSplitNode) {
                ControlSplitNode node = (ControlSplitNode) b.getEndNode();
                GraalError.guarantee(depths.containsKey(node), "Fatal Error: invalid traversal.");
                int depth = depths.get(node);
                if (depth > maxCSDepth) {
                    maxCSDepth = depth;
                }
            }
        }
        return maxCSDepth;
    }
}
