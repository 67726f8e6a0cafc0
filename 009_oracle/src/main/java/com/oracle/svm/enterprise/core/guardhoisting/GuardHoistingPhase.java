/*
 * Runs as a speculative guard movement pass that first duplicates qualifying counted loops behind
 * a dispatch if. Inside each original loop, the if-throw checks become floating guards. It then
 * rebuilds loop data, runs the inherited guard movement once over the whole graph, and inspects
 * where each floated guard's anchor ended up. Where all of a loop's guards left the loop, they are
 * rebuilt as ifs ahead of it, with failing paths merged into the copy. Otherwise the dispatch
 * keeps only the untouched copy. LoopDispatch records carry the per-loop state between these
 * stages.
 */
package com.oracle.svm.enterprise.core.guardhoisting;

import com.oracle.graal.compiler.enterprise.loop.EnterpriseLoopUtility;
import com.oracle.graal.duplication.phases.simulation.SimulationCFGTraversal;
import com.oracle.graal.duplication.util.DuplicationUtil;
import com.oracle.svm.core.graal.nodes.ThrowBytecodeExceptionNode;

import java.util.ArrayList;
import java.util.BitSet;

import jdk.vm.ci.code.CodeUtil;
import jdk.vm.ci.meta.DeoptimizationAction;
import jdk.vm.ci.meta.DeoptimizationReason;

import org.graalvm.collections.Pair;
import jdk.graal.compiler.debug.DebugContext;
import jdk.graal.compiler.debug.GraalError;
import jdk.graal.compiler.debug.Indent;
import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.graph.NodeFlood;
import jdk.graal.compiler.loop.phases.SpeculativeGuardMovementPhase;
import jdk.graal.compiler.nodes.AbstractBeginNode;
import jdk.graal.compiler.nodes.BeginNode;
import jdk.graal.compiler.nodes.EndNode;
import jdk.graal.compiler.nodes.FixedNode;
import jdk.graal.compiler.nodes.FixedWithNextNode;
import jdk.graal.compiler.nodes.FrameState;
import jdk.graal.compiler.nodes.GuardNode;
import jdk.graal.compiler.nodes.IfNode;
import jdk.graal.compiler.nodes.LogicConstantNode;
import jdk.graal.compiler.nodes.LogicNegationNode;
import jdk.graal.compiler.nodes.LogicNode;
import jdk.graal.compiler.nodes.LoopExitNode;
import jdk.graal.compiler.nodes.MergeNode;
import jdk.graal.compiler.nodes.GraphState;
import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.nodes.cfg.HIRBlock;
import jdk.graal.compiler.nodes.cfg.ControlFlowGraph;
import jdk.graal.compiler.nodes.extended.BranchProbabilityNode;
import jdk.graal.compiler.nodes.extended.OpaqueLogicNode;
import jdk.graal.compiler.nodes.loop.InductionVariable;
import jdk.graal.compiler.nodes.loop.Loop;
import jdk.graal.compiler.nodes.loop.LoopFragmentWhole;
import jdk.graal.compiler.nodes.loop.LoopsData;
import jdk.graal.compiler.options.OptionKey;
import jdk.graal.compiler.phases.tiers.MidTierContext;

/**
 * The goal of this phase is to duplicate certain loops in order to remove {@code
 * ThrowBytecodeExceptionNode}s from them. The duplicate is placed behind an opaque dispatch if,
 * the guards of the original loop are floated and speculative guard movement is run. If all
 * floated guards end up outside the loop, they are turned back into ifs before the loop that
 * branch to the duplicate; otherwise the duplicate is removed again.
 */
public class GuardHoistingPhase extends SpeculativeGuardMovementPhase {

    /**
     * Consulted once per graph through allowsDuplication and once per counted loop through
     * shouldDuplicate.
     */
    private final LoopDuplicationPolicy duplicationPolicy;

    /**
     * Defaults are: duplication on, loop frequency at least 32, and estimated size at most 64
     * after subtracting exception-only nodes. GuardHoistingOptionDescriptors must list these same
     * fields with matching value types.
     */
    public static class GuardHoistingOptions {
        public static final OptionKey<Boolean> GuardHoistingLoopDuplication = new OptionKey<>(true);
        public static final OptionKey<Long> GuardHoistingLoopDuplicationMinHotness = new OptionKey<>(1L);
        public static final OptionKey<Integer> GuardHoistingLoopDuplicationMinFrequency = new OptionKey<>(32);
        public static final OptionKey<Integer> GuardHoistingLoopDuplicationMaxSize = new OptionKey<>(64);
    }

    public GuardHoistingPhase(LoopDuplicationPolicy duplicationPolicy) {
        this.duplicationPolicy = duplicationPolicy;
    }

    /**
     * Decides which graphs and loops this phase duplicates. Subclasses can override it.
     */
    public static class LoopDuplicationPolicy {

        /** Returns true if this graph should be scrutinized. */
        @SuppressWarnings("unused")
        public boolean allowsDuplication(StructuredGraph graph) {
            return true;
        }

        /** Returns true if this loop should be duplicated and its guards floated. */
        public boolean shouldDuplicate(Loop loop, StructuredGraph graph, LoopsData data) {
            // Callers pass only loops from LoopsData.countedLoops, which is what this assertion
            // checks.
            assert loop.isCounted();
            DebugContext debug = graph.getDebug();
            if (!loop.getCFGLoop().getChildren().isEmpty()) {
                // only innermost loops are duplicated
                debug.log(DebugContext.DETAILED_LEVEL, "don't duplicate %s: not an innermost loop", loop.loopBegin());
                return false;
            }
            int minFrequency = GuardHoistingOptions.GuardHoistingLoopDuplicationMinFrequency.getValue(graph.getOptions());
            // With the default limit of 32, a loop whose begin reports a loopFrequency of 20 is
            // rejected here, while one of 40 moves on to the next check.
            if (loop.loopBegin().loopFrequency() < minFrequency) {
                debug.log(DebugContext.DETAILED_LEVEL, "don't duplicate %s: frequency %f below limit of %d", loop.loopBegin(), loop.loopBegin().loopFrequency(), minFrequency);
                return false;
            }
            double relativeFrequency = data.getCFG().blockFor(loop.loopBegin()).getRelativeFrequency();
            // Rejects loops whose header block is expected to run less often than the method
            // start, so loops on cold paths are not duplicated.
            if (relativeFrequency < 1.0D) {
                debug.log(DebugContext.DETAILED_LEVEL, "don't duplicate %s: relative frequency %f too low", loop.loopBegin(), relativeFrequency);
                return false;
            }
            if (loop.inside().nodes().filter(ThrowBytecodeExceptionNode.class).isEmpty()) {
                // without exception throws in the loop there is nothing to float
                return false;
            }

            int originalSize = EnterpriseLoopUtility.loopSize(loop);
            // leave out the parts of the loop that are only needed for the exception paths
            int estimatedSize = originalSize - estimateDuplicatedSize(loop);
            int maxSize = GuardHoistingOptions.GuardHoistingLoopDuplicationMaxSize.getValue(graph.getOptions());
            if (estimatedSize > maxSize) {
                debug.log(DebugContext.DETAILED_LEVEL, "don't duplicate %s: estimated loop size %d above limit of %d (original loop size %d)", loop.loopBegin(), estimatedSize, maxSize, originalSize);
                return false;
            }
            return true;
        }

        /**
         * Estimates how much of a loop size to exclude because it is only used to guard against one
         * of the exceptions we will float.
         */
        private static int estimateDuplicatedSize(Loop loop) {
            // The flood marks each node at most once, so no size is added twice. It is seeded with
            // the throws' inputs and the conditions of the ifs directly in front of them.
            NodeFlood flood = new NodeFlood(loop.loopBegin().graph());
            int size = 0;
            for (ThrowBytecodeExceptionNode x : loop.inside().nodes().filter(ThrowBytecodeExceptionNode.class)) {
                size += x.estimatedNodeSize().value;
                flood.addAll(x.inputs());
                // skip any begin nodes before the throw
                Node before = x.predecessor();
                while (before instanceof BeginNode) {
                    before = before.predecessor();
                }
                // Only a throw whose nearest non-begin predecessor is an if counts that if and its
                // condition. Other throws add only their own size and inputs.
                if (before instanceof IfNode) {
                    IfNode beforeIf = (IfNode) before;
                    size += beforeIf.estimatedNodeSize().value;
                    flood.add(beforeIf.condition());
                }
            }
            // Iterating the flood also visits nodes added during iteration, so the walk follows
            // chains of single-use inputs backwards until it reaches a shared node or one outside
            // the loop.
            for (Node n : flood) {
                // count nodes inside the loop that are used only by the exception paths
                boolean lastUse = n.hasExactlyOneUsage();
                // A node with another user is still needed by the rest of the loop, so it is
                // neither counted nor expanded. The throws' own inputs are counted only under this
                // same test.
                if (lastUse && !loop.isOutsideLoop(n)) {
                    size += n.estimatedNodeSize().value;
                    flood.addAll(n.inputs());
                }
            }
            return size;
        }
    }

    /**
     * A duplicated loop with its dispatch if, the guards floated from it and the frame state found
     * before the loop.
     */
    private static class LoopDispatch {
        /**
         * The dispatch if's true arm leads to the original loop, whose guards are floated, and its
         * false arm leads to the unmodified copy. frameState becomes the state of the merge built
         * during postprocessing.
         */
        final IfNode dispatchIf;
        final Loop loop;
        final ArrayList<GuardNode> floatedGuards;
        final FrameState frameState;

        LoopDispatch(IfNode dispatchIf, Loop loop, FrameState frameState) {
            this.dispatchIf = dispatchIf;
            this.loop = loop;
            this.floatedGuards = new ArrayList<>();
            this.frameState = frameState;
        }
    }

    @Override
    @SuppressWarnings("try")
    protected void run(StructuredGraph graph, MidTierContext context) {
        // The finally records that guard movement is done even on an early return or an exception.
        try {
            duplicateLoopsAndFloatGuards(graph, context);
        } finally {
            graph.getGraphState().setAfterStage(GraphState.StageFlag.GUARD_MOVEMENT);
        }
    }

    /**
     * Perform a pre-scan of the graph for the loops that may be applicable for this transformation.
     * Then float the associated guard of each duplicated loop.
     */
    @SuppressWarnings("deprecation")
    private void duplicateLoopsAndFloatGuards(StructuredGraph graph, MidTierContext context) {
        if (!graph.hasLoops()) { // cheap check
            return;
        }
        if (!duplicationPolicy.allowsDuplication(graph)) {
            return;
        }
        LoopsData loopsData = context.getLoopsDataProvider().getLoopsData(graph);
        // Counted loop detection must run before duplicateCountedLoops reads countedLoops.
        loopsData.detectCountedLoops();
        ArrayList<LoopDispatch> duplicatedLoops = duplicateCountedLoops(graph, loopsData);
        if (duplicatedLoops == null) {
            return;
        }
        graph.getDebug().dump(DebugContext.VERBOSE_LEVEL, graph, "after duplicating %d loops and floating guards", duplicatedLoops.size());
        // rebuild the loop data once after all duplications
        loopsData = context.getLoopsDataProvider().getLoopsData(graph);
        loopsData.detectCountedLoops();
        // The inherited movement runs over the rebuilt loop data and may move floated guards'
        // anchors out of their loops. Postprocessing depends on where they end up.
        performSpeculativeGuardMovement(context, graph, loopsData);
        graph.getDebug().dump(DebugContext.VERBOSE_LEVEL, graph, "after base speculative guard movement");
        postprocessDuplicatedLoops(graph, duplicatedLoops);
        graph.getDebug().dump(DebugContext.VERBOSE_LEVEL, graph, "after postprocessing duplicated loops");
    }

    /**
     * Returns the list of dispatches of the duplicated loops or null if no loops were duplicated.
     */
    private ArrayList<LoopDispatch> duplicateCountedLoops(StructuredGraph graph, LoopsData loopsData) {
        // Stays null until the first loop is duplicated, which is how the caller learns that
        // nothing changed and skips the rebuild and guard movement.
        ArrayList<LoopDispatch> res = null;

        try (Indent indent = graph.getDebug().logAndIndent("Consider %s for duplication before speculative guard movement", graph.method().format("%h.%n"))) {
            // The counted loops come from data computed before this method changed the graph, so
            // copies made here are not considered again.
            for (Loop loop : loopsData.countedLoops()) {
                if (!duplicationPolicy.shouldDuplicate(loop, graph, loopsData)) {
                    continue;
                }
                if (!(loop.counted().getCountedExit() instanceof LoopExitNode)) {
                    // the counted exit must be a loop exit
                    continue;
                }
                InductionVariable x = loop.counted().getLimitCheckedIV();
                // For example, a stride of -4 qualifies through its absolute value 4, while a
                // stride of 3 or a non-constant stride skips the loop.
                if (x.isConstantStride() && CodeUtil.isPowerOf2(Math.abs(x.constantStride()))) {
                    // only loops with a constant power-of-2 stride
                    FrameState after = DuplicationUtil.findLastFrameState(loop.entryPoint());
                    if (after == null) {
                        continue; // no frame state available before the loop
                    }

                    graph.getDebug().dump(DebugContext.DETAILED_LEVEL, graph, "before duplicating %s", loop.loopBegin());
                    loop.loopBegin().getDebug().log("Duplicating loop: %s", loop.loopBegin());
                    // create a duplicated copy of the entire loop
                    LoopFragmentWhole dup = loop.whole().duplicate();
                    assert loop.entryPoint().predecessor() instanceof FixedWithNextNode;
                    // The node before the loop entry is detached and rewired to a new dispatch if.
                    // Its true arm begins the original loop and its false arm begins the copy.
                    FixedWithNextNode beforeLoop = (FixedWithNextNode) loop.entryPoint().predecessor();
                    beforeLoop.clearSuccessors();
                    AbstractBeginNode okBranch = BeginNode.begin(loop.entryPoint());
                    AbstractBeginNode deoptBranch = BeginNode.begin(dup.entryPoint());
                    // The opaque wrapper keeps the constant condition from being folded, so both
                    // arms survive until postprocessing picks one.
                    LogicNode cond = (LogicNode) graph.addWithoutUnique(new OpaqueLogicNode(LogicConstantNode.contradiction(graph)));
                    IfNode ifNode = graph.add(new IfNode(cond, okBranch, deoptBranch, BranchProbabilityNode.ALWAYS_TAKEN_PROFILE));
                    beforeLoop.setNext(ifNode);
                    LoopDispatch dispatch = new LoopDispatch(ifNode, loop, after);
                    graph.getDebug().dump(DebugContext.DETAILED_LEVEL, graph, "after duplicating %s", loop.loopBegin());

                    // The visitor walks the dominator subtree below the original loop's body block
                    // and collects the new guards into dispatch.floatedGuards.
                    HIRBlock bodyBlock = loopsData.getCFG().blockFor(loop.counted().getBody());
                    GuardFloatingVisitor visitor = new GuardFloatingVisitor(loop, dispatch.floatedGuards);
                    SimulationCFGTraversal.visitDominatorTreeBounded(
                                    loopsData.getCFG(), visitor, bodyBlock, 0,
                                    loopsData.getCFG().getMaxDominatorDepth());
                    // Throw branches are cut only after the walk has finished, once for each guard
                    // created.
                    visitor.removeGuardSplits();

                    if (res == null) {
                        res = new ArrayList<>();
                    }
                    res.add(dispatch);
                }
            }
        }
        return res;
    }

    /**
     * A block visitor for inside a loop that floats the guards required for
     * {@code ThrowBytecodeExceptionNode}s.
     */
    public static class GuardFloatingVisitor implements ControlFlowGraph.RecursiveVisitor<Object> {
        /**
         * floatedGuards is the list owned by the LoopDispatch. loopBlocks holds the CFG ids of the
         * loop's blocks, and guardSplits pairs each if with the arm to keep.
         */
        private final ArrayList<GuardNode> floatedGuards;
        private final BitSet loopBlocks;
        private final ArrayList<Pair<IfNode, AbstractBeginNode>> guardSplits;
        private final StructuredGraph graph;

        public GuardFloatingVisitor(Loop loop, ArrayList<GuardNode> resultList) {
            floatedGuards = resultList;
            loopBlocks = new BitSet(loop.loopsData().getCFG().getBlocks().length);
            for (HIRBlock b : loop.getCFGLoop().getBlocks()) {
                loopBlocks.set(b.getId());
            }
            guardSplits = new ArrayList<>();
            graph = loop.loopBegin().graph();
        }

        @Override
        public Object enter(HIRBlock b) {
            // The dominator walk from the body can reach blocks after the loop, and those are
            // ignored.
            if (!loopBlocks.get(b.getId())) {
                return null;
            }
            if (!(b.getEndNode() instanceof IfNode)) {
                return null;
            }
            IfNode ifNode = (IfNode) b.getEndNode();
            AbstractBeginNode throwSuccessor = null;
            AbstractBeginNode floatTarget = null;
            // Only an arm whose first node after its begin is the throw qualifies. If both arms
            // throw, only the true arm is treated as the throw path.
            if (ifNode.trueSuccessor().next() instanceof ThrowBytecodeExceptionNode) {
                throwSuccessor = ifNode.trueSuccessor();
                floatTarget = ifNode.falseSuccessor();
            } else if (ifNode.falseSuccessor().next() instanceof ThrowBytecodeExceptionNode) {
                throwSuccessor = ifNode.falseSuccessor();
                floatTarget = ifNode.trueSuccessor();
            } else {
                return null;
            }
            IfNode ifBefore = (IfNode) throwSuccessor.predecessor();
            graph.getDebug().dump(DebugContext.VERY_DETAILED_LEVEL, graph, "before floating %s", ifBefore);
            // negated is true when the throw is on the true arm. The guard then expects the
            // condition to be false, matching the path that continues the loop.
            boolean negated = throwSuccessor == ifBefore.trueSuccessor();
            // The guard is anchored at the continuing arm and deoptimizes with RuntimeConstraint
            // and no action. addWithoutUnique keeps it from being merged with an equal existing
            // node.
            GuardNode guard = (GuardNode) graph.addWithoutUnique(new GuardNode(ifBefore.condition(), floatTarget, DeoptimizationReason.RuntimeConstraint, DeoptimizationAction.None, negated, null,
                            floatTarget.getNodeSourcePosition()));
            // Everything that depended on the continuing arm now depends on the guard, except the
            // guard itself, which must keep that arm as its anchor.
            floatTarget.replaceAtUsages(guard, n -> n != guard);
            guardSplits.add(Pair.create(ifBefore, floatTarget));
            graph.getDebug().dump(DebugContext.VERY_DETAILED_LEVEL, graph, "after floating %s as %s", ifBefore, guard);
            floatedGuards.add(guard);
            return null;
        }

        @Override
        public void exit(HIRBlock b, Object state) {
            // nothing to do
        }

        /**
         * Removes each recorded if while keeping its continuing arm. This deletes the throw branch
         * and propagates the removal of nodes that became dead.
         */
        public void removeGuardSplits() {
            graph.getDebug().dump(DebugContext.VERY_DETAILED_LEVEL, graph, "before removing %d guard splits", guardSplits.size());
            for (Pair<IfNode, AbstractBeginNode> g : guardSplits) {
                graph.removeSplitPropagate(g.getLeft(), g.getRight());
            }
            graph.getDebug().dump(DebugContext.VERY_DETAILED_LEVEL, graph, "after removing %d guard splits", guardSplits.size());
        }
    }

    /**
     * Settles each dispatch after guard movement. Either the guards become ifs in front of the
     * loop, or the guard-floated original is discarded and the copy kept.
     */
    private static void postprocessDuplicatedLoops(StructuredGraph graph, ArrayList<LoopDispatch> duplicatedLoops) {
        graph.getDebug().log("Postprocess %d loop dispatch ifs", duplicatedLoops.size());
        for (LoopDispatch l : duplicatedLoops) {
            IfNode dispatch = l.dispatchIf;
            LogicNode dispatchCond = dispatch.condition();
            ArrayList<GuardNode> floatedGuards = l.floatedGuards;

            // Each dispatch had at least one guard floated when it was recorded, so an empty list
            // breaks that invariant and throws here.
            if (floatedGuards.size() == 0) {
                GraalError.shouldNotReachHere("should only have duplicated this loop if we were going to float guards");
            }

            AbstractBeginNode loopArm = dispatch.trueSuccessor();
            AbstractBeginNode emergencyArm = dispatch.falseSuccessor();
            // check whether every floated guard ended up anchored outside the loop
            boolean success = true;
            Loop loop = l.loop;
            for (GuardNode g : floatedGuards) {
                // A single guard still anchored inside the loop fails the whole loop; there is no
                // partial hoisting.
                if (!loop.isOutsideLoop(g.getAnchor().asNode())) {
                    success = false;
                    break;
                }
            }
            graph.getDebug().log(DebugContext.DETAILED_LEVEL, "%s: hoisted all %d guards? %b", dispatch, floatedGuards.size(), success);
            if (success) {
                // loopArm.next() is the entry of the original loop. It is detached here and
                // reattached after the last new if.
                FixedNode nextAfterLoop = loopArm.next();
                loopArm.setNext(null);
                AbstractBeginNode prev = loopArm;

                /*
                 * Turn each guard back into an if before the loop; the failing paths are merged and
                 * lead into the duplicated loop.
                 */
                MergeNode merge = graph.add(new MergeNode());
                ArrayList<IfNode> addedIfs = new ArrayList<>();
                for (GuardNode g : floatedGuards) {
                    graph.getDebug().dump(DebugContext.VERY_DETAILED_LEVEL, graph, "before un-floating guard %s", g);
                    LogicNode guardCond = g.getCondition();
                    // A negated guard passes when its condition is false, so the condition is
                    // negated to keep the passing path on the true arm.
                    if (g.isNegated()) {
                        guardCond = graph.addOrUniqueWithInputs(LogicNegationNode.create(guardCond));
                    }
                    AbstractBeginNode trueBegin = graph.add(new BeginNode());
                    EndNode end = graph.add(new EndNode());
                    merge.addForwardEnd(end);
                    AbstractBeginNode falseBegin = graph.add(new BeginNode());
                    falseBegin.setNext(end);
                    // Passing continues on the fast-path true arm, while failing goes through its
                    // own end into the shared merge.
                    IfNode newIf = graph.add(new IfNode(guardCond, trueBegin, falseBegin, BranchProbabilityNode.FAST_PATH_PROFILE));
                    // Nodes anchored on the guard become anchored on the new true arm, which stays
                    // control-dependent on the same check.
                    g.replaceAtUsagesAndDelete(trueBegin);
                    addedIfs.add(newIf);
                    prev.setNext(newIf);
                    // Each new if hangs off the true arm of the previous one. With guards g1 and
                    // g2 the order is: dispatch arm, if g1, if g2, then the loop.
                    prev = trueBegin;
                    graph.getDebug().dump(DebugContext.VERY_DETAILED_LEVEL, graph, "after un-floating guard %s with new if %s", g, newIf);
                }
                prev.setNext(nextAfterLoop);
                // Clearing the false arm first keeps removeSplitPropagate from deleting the copy,
                // which is now reached only through the merge.
                dispatch.setFalseSuccessor(null);
                merge.setNext(emergencyArm);
                graph.removeSplitPropagate(dispatch, dispatch.trueSuccessor());
                MergeNode.removeMergeIfDegenerated(merge); // a single guard leaves a merge with one end
                if (merge.isAlive()) {
                    // the merge takes the frame state found before the loop
                    merge.setStateAfter(l.frameState);
                }
            } else {
                // Users of each guard move to its current anchor so the guard can be deleted
                // without leaving dangling inputs.
                for (GuardNode g : floatedGuards) {
                    g.replaceAtUsagesAndDelete(g.getAnchor().asNode());
                }
                // Keeps the false arm, the copy whose throw paths were never touched. The dispatch
                // is removed together with the original loop, whose throw branches were already
                // cut.
                graph.removeSplitPropagate(dispatch, dispatch.falseSuccessor());
            }
            // the opaque dispatch condition is no longer used
            dispatchCond.safeDelete();
        }
    }
}
