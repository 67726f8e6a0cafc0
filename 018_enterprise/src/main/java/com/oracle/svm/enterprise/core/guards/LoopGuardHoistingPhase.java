package com.oracle.svm.enterprise.core.guards;

import com.oracle.graal.enterprise.cfg.Dumpable;
import com.oracle.graal.enterprise.frames.FrameStateLookup;
import com.oracle.graal.enterprise.loops.LoopSizeEstimator;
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
import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.nodes.cfg.Block;
import jdk.graal.compiler.nodes.cfg.ControlFlowGraph;
import jdk.graal.compiler.nodes.extended.BranchProbabilityNode;
import jdk.graal.compiler.nodes.extended.OpaqueLogicNode;
import jdk.graal.compiler.nodes.loop.InductionVariable;
import jdk.graal.compiler.nodes.loop.LoopEx;
import jdk.graal.compiler.nodes.loop.LoopFragmentWhole;
import jdk.graal.compiler.nodes.loop.LoopsData;
import jdk.graal.compiler.options.OptionKey;
import jdk.graal.compiler.phases.tiers.MidTierContext;

/**
 * This phase duplicates counted loops if they contain certain instructions and runs speculative
 * guard movement on them.
 *
 * The original and the duplicated loop are selected by a new dispatch {@link IfNode}.
 */
public class LoopGuardHoistingPhase extends SpeculativeGuardMovementPhase {

    /**
     * Tuning knobs read from the graph's options on each decision, so changing a default changes
     * which loops get duplicated on the next compile.
     */
    public static class GuardHoistingOptions {
        public static final OptionKey<Boolean> GuardHoistingLoopDuplication = new OptionKey<>(true);

        /**
         * Declared here but never read by the shown policy code.
         */
        public static final OptionKey<Long> GuardHoistingLoopDuplicationMinHotness = new OptionKey<>(1L);

        /**
         * Minimum loop frequency of the loop begin; a loop expected to iterate fewer than 32 times
         * is not worth doubling in size.
         */
        public static final OptionKey<Integer> GuardHoistingLoopDuplicationMinFrequency = new OptionKey<>(32);

        /**
         * Upper bound on the estimated loop size after the exception paths are subtracted, not on
         * the raw loop size.
         */
        public static final OptionKey<Integer> GuardHoistingLoopDuplicationMaxSize = new OptionKey<>(64);
    }

    /**
     * Controls loop duplication from {@link LoopGuardHoistingPhase}.
     * <p>
     * This policy controls when loops get duplicated before the speculative guard movement of
     * {@link SpeculativeGuardMovementPhase} is executed.
     * <p>
     * We duplicate loops that meet the <code>shouldDuplicateLoop</code> criteria and "float" their
     * exception checks as {@link GuardNode}s with {@link DeoptimizationAction#None}. Only innermost
     * loops are considered.
     */
    public static class LoopDuplicationPolicy {

        /**
         * Main duplication control mechanism. Returns true if the given loop should be duplicated.
         */
        public boolean shouldDuplicateLoop(LoopEx loop, StructuredGraph graph, LoopsData loopData) {
            // Callers pass only counted loops; the later checks rely on counted-loop data such as
            // the limit-checked induction variable.
            assert loop.isCounted();
            DebugContext debug = graph.getDebug();

            // We only consider innermost loops.
            if (!loop.loop().getChildren().isEmpty()) {
                debug.log(DebugContext.DETAILED_LEVEL, "don't duplicate %s: not an innermost loop", loop.loopBegin());
                return false;
            }

            // Check the loop frequencies before attempting any real work
            int maxBackedges = GuardHoistingOptions.GuardHoistingLoopDuplicationMinFrequency.getValue(graph.getOptions());
            if (loop.loopBegin().loopFrequency() < maxBackedges) {
                debug.log(DebugContext.DETAILED_LEVEL, "don't duplicate %s: frequency %f below limit of %d", loop.loopBegin(), loop.loopBegin().loopFrequency(), maxBackedges);
                return false;
            }
            // Frequency relative to the root method entry, so 0.5 means the loop is entered on
            // about half of all method executions.
            double originalLoopFrequency = loopData.getCFG().blockFor(loop.loopBegin()).getRelativeFrequency();
            if (originalLoopFrequency < 1) {
                // At least one execution of this loop per root method execution
                debug.log(DebugContext.DETAILED_LEVEL, "don't duplicate %s: relative frequency %f too low", loop.loopBegin(), originalLoopFrequency);
                return false;
            }

            // Check for the nodes which are the only reason we might duplicate. If there
            // are none, there is nothing to do for us.
            if (loop.inside().nodes().filter(ThrowBytecodeExceptionNode.class).isEmpty()) {
                // Without exception throws there is nothing to float, and postprocessing treats an
                // empty guard list as unreachable.
                return false;
            }

            // Check that the size ends up in some sort of reasonable range.
            // We subtract off the estimated sizes of the exception paths because those nodes
            // are going to be removed from the loop when the guards are floated.
            int loopSize = LoopSizeEstimator.estimateSize(loop);
            // Example: a loop estimated at 90 with 30 units of exception paths is judged at 60,
            // which passes the default limit of 64.
            int estimatedSize = loopSize - estimateLoopSizeIncrease(loop);
            int maxSize = GuardHoistingOptions.GuardHoistingLoopDuplicationMaxSize.getValue(graph.getOptions());
            if (estimatedSize > maxSize) {
                debug.log(DebugContext.DETAILED_LEVEL, "don't duplicate %s: estimated loop size %d above limit of %d (original loop size %d)", loop.loopBegin(), estimatedSize, maxSize, loopSize);
                return false;
            }

            return true;
        }

        /**
         * Sums the nodes that disappear from the loop once its exception branches become guards:
         * the throw nodes, their guarding Ifs, and inputs used only by that code.
         */
        private static int estimateLoopSizeIncrease(LoopEx loop) {
            // We're building "down" from the ThrowBytecodeException inputs toward control flow.
            NodeFlood flood = new NodeFlood(loop.loopBegin().graph());
            int size = 0;

            for (ThrowBytecodeExceptionNode tbee : loop.inside().nodes().filter(ThrowBytecodeExceptionNode.class)) {
                size += tbee.estimatedNodeSize().value;
                flood.addAll(tbee.inputs());

                // Skip begin nodes so the split that leads to the throw is found even when it is
                // reached through one or more begins.
                Node pred = tbee.predecessor();
                while (pred instanceof BeginNode) {
                    pred = pred.predecessor();
                }
                if (pred instanceof IfNode) {
                    IfNode ifNode = (IfNode) pred;
                    size += ifNode.estimatedNodeSize().value;
                    flood.add(ifNode.condition());
                }
            }

            // The flood grows while it is iterated, so inputs added below are visited in turn and
            // the walk goes transitively upward through single-use inputs.
            for (Node n : flood) {
                if (!n.hasExactlyOneUsage()) {
                    // Inputs with other usages stay
                    continue;
                }
                if (loop.isOutsideLoop(n)) {
                    // Loop-invariant, computed outside, so won't be removed
                    continue;
                }
                size += n.estimatedNodeSize().value;
                flood.addAll(n.inputs());
            }
            return size;
        }

        /**
         * Can this phase be run on the given method/graph?
         */
        public boolean allowDuplication(StructuredGraph graph) {
            return true;
        }
    }

    private final LoopDuplicationPolicy policy;

    public LoopGuardHoistingPhase(LoopDuplicationPolicy policy) {
        super();
        this.policy = policy;
    }

    @Override
    protected void run(StructuredGraph graph, MidTierContext context) {
        // The stage flag is set even when duplication bails out early or throws, so later phases
        // always see guard movement as done.
        try {
            performLoopDuplication(graph, context);
        } finally {
            graph.setAfterStage(StructuredGraph.StageFlag.GUARD_MOVEMENT);
        }
    }

    private void performLoopDuplication(StructuredGraph graph, MidTierContext context) {

        // Only consider graphs with loops
        if (!graph.hasLoops()) {
            return;
        }

        // Check if this graph allows duplication
        if (!policy.allowDuplication(graph)) {
            return;
        }

        // Compute the loops
        LoopsData loops = context.getLoopsDataProvider().getLoopsData(graph);
        // Counted-loop detection must run before countedLoops() is queried in the duplication
        // step.
        loops.detectedCountedLoops();

        // Duplicate loops
        ArrayList<LoopDispatch> dispatches = duplicateCountedLoops(graph, loops);
        // Null means no loop was duplicated; nothing was changed, so loop data need not be
        // rebuilt.
        if (dispatches == null) {
            return;
        }
        graph.getDebug().dump(DebugContext.VERBOSE_LEVEL, graph, "after duplicating %d loops and floating guards", dispatches.size());

        // Since we invalidated the loop information while we were duplicating, regenerate it
        loops = context.getLoopsDataProvider().getLoopsData(graph);
        loops.detectedCountedLoops();

        // Process loops for speculative guard movement
        performSpeculativeGuardMovement(context, graph, loops);
        graph.getDebug().dump(DebugContext.VERBOSE_LEVEL, graph, "after base speculative guard movement");

        // Postprocess creating new control flow for speculatively floated guards
        postprocessLoopDispatch(graph, dispatches);
        graph.getDebug().dump(DebugContext.VERBOSE_LEVEL, graph, "after postprocessing duplicated loops");
    }

    /**
     * Ties the dispatch If to its original loop and to the guards floated out of that loop, for
     * the postprocessing step.
     */
    private static class LoopDispatch {
        final IfNode ifNode;
        final LoopEx loop;
        final ArrayList<GuardNode> guards;

        LoopDispatch(IfNode ifNode, LoopEx loop) {
            this.ifNode = ifNode;
            this.loop = loop;
            this.guards = new ArrayList<>();
        }
    }

    private ArrayList<LoopDispatch> duplicateCountedLoops(StructuredGraph graph, LoopsData loops) {
        // Stays null until the first loop is duplicated, which lets the caller tell "nothing done"
        // from an empty list.
        ArrayList<LoopDispatch> dispatchIfs = null;
        try (Indent i = graph.getDebug().logAndIndent("Consider %s for duplication before speculative guard movement", graph.method().format("%h.%n"))) {
            for (LoopEx loop : loops.countedLoops()) {

                // Ask the policy if we should duplicate
                if (!policy.shouldDuplicateLoop(loop, graph, loops)) {
                    continue;
                }

                // Check that this is a candidate counted loop
                if (!(loop.counted().getCountedExit() instanceof LoopExitNode)) {
                    continue;
                }
                InductionVariable lim = loop.counted().getLimitCheckedIV();
                // Only constant strides whose magnitude is a power of two qualify, for example 1,
                // -2 or 4, but not 3.
                if (!lim.isConstantStride() || !CodeUtil.isPowerOf2(Math.abs(lim.constantStride()))) {
                    continue;
                }
                // The frame state found here is later reused for the merge that falls back to the
                // duplicate loop; without it postprocessing would fail its guarantee.
                if (FrameStateLookup.findState(loop.entryPoint()) == null) {
                    // Must have a valid state
                    continue;
                }

                // We're good to duplicate.
                graph.getDebug().dump(DebugContext.DETAILED_LEVEL, graph, "before duplicating %s", loop.loopBegin());
                loop.loopBegin().getDebug().log("Duplicating loop: %s", loop.loopBegin());
                LoopFragmentWhole duplicate = loop.whole().duplicate();
                assert loop.entryPoint().predecessor() instanceof FixedWithNextNode;
                FixedWithNextNode preLoopEnd = (FixedWithNextNode) loop.entryPoint().predecessor();
                // Detaches the pre-loop node from the original loop entry so the dispatch If can
                // be put in between.
                preLoopEnd.clearSuccessors();

                // The new dispatch If node
                AbstractBeginNode oldLoopBegin = BeginNode.begin(loop.entryPoint());
                AbstractBeginNode newLoopBegin = BeginNode.begin(duplicate.entryPoint());
                // An opaque constant-false condition keeps the If from being folded away before
                // postprocessing decides which branch to keep. It is deleted there.
                LogicNode ifCondition = graph.addWithoutUnique(new OpaqueLogicNode(LogicConstantNode.contradiction(graph)));
                // The true branch leads to the original loop, whose exception checks get floated;
                // the false branch leads to the unchanged duplicate.
                IfNode dispatchIf = graph.add(new IfNode(ifCondition, oldLoopBegin, newLoopBegin, BranchProbabilityNode.ALWAYS_TAKEN_PROFILE));
                preLoopEnd.setNext(dispatchIf);

                LoopDispatch lDisp = new LoopDispatch(dispatchIf, loop);

                graph.getDebug().dump(DebugContext.DETAILED_LEVEL, graph, "after duplicating %s", loop.loopBegin());

                // Float guards of the original loop for later processing.
                final Block start = loops.getCFG().blockFor(loop.counted().getBody());
                final GuardFloatingVisitor visitor = new GuardFloatingVisitor(loop, lDisp.guards);
                // Walks the dominator tree from the counted loop body, so each exception split is
                // visited once and in dominator order.
                Dumpable.visitDominatorTree(loops.getCFG(), visitor, start, 0, loops.getCFG().getMaxDominatorDepth());
                // Splits are removed only after the walk, so the CFG blocks stay valid while the
                // visitor runs.
                visitor.removeGuardSplits();

                if (dispatchIfs == null) {
                    dispatchIfs = new ArrayList<>();
                }
                dispatchIfs.add(lDisp);
            }
        }
        return dispatchIfs;
    }

    /**
     * This visitor replaces each {@link IfNode} in the loop that has a branch throwing a bytecode
     * exception by a floating {@link GuardNode} anchored at the other branch. The replaced splits
     * are recorded and removed by {@link #removeGuardSplits()}.
     */
    public static class GuardFloatingVisitor implements ControlFlowGraph.RecursiveVisitor<Object> {

        private final ArrayList<GuardNode> guards;
        private final BitSet loopBlocks;
        private final ArrayList<Pair<IfNode, AbstractBeginNode>> guardSplits;
        private final StructuredGraph graph;

        public GuardFloatingVisitor(LoopEx loop, ArrayList<GuardNode> guards) {
            this.guards = guards;
            // Block ids index into this bitset; it is sized to the full CFG so every block id
            // fits.
            this.loopBlocks = new BitSet(loop.loopsData().getCFG().getBlocks().length);
            for (Block b : loop.loop().getBlocks()) {
                loopBlocks.set(b.getId());
            }
            this.guardSplits = new ArrayList<>();
            this.graph = loop.loopBegin().graph();
        }

        @Override
        public Object enter(Block b) {
            // Only consider blocks of the loop.
            if (!loopBlocks.get(b.getId())) {
                return null;
            }
            if (!(b.getEndNode() instanceof IfNode)) {
                return null;
            }
            IfNode ifNode = (IfNode) b.getEndNode();

            AbstractBeginNode tbTarget = null;
            AbstractBeginNode nextTarget = null;
            if (ifNode.trueSuccessor().next() instanceof ThrowBytecodeExceptionNode) {
                tbTarget = ifNode.trueSuccessor();
                nextTarget = ifNode.falseSuccessor();
            } else if (ifNode.falseSuccessor().next() instanceof ThrowBytecodeExceptionNode) {
                tbTarget = ifNode.falseSuccessor();
                nextTarget = ifNode.trueSuccessor();
            } else {
                return null;
            }

            IfNode bytecodeIf = (IfNode) tbTarget.predecessor();

            graph.getDebug().dump(DebugContext.VERY_DETAILED_LEVEL, graph, "before floating %s", bytecodeIf);

            // If the throw is on the true branch, the guard must hold when the condition is false,
            // so it is negated.
            boolean negated = tbTarget == bytecodeIf.trueSuccessor();
            final GuardNode newGuard = graph.addWithoutUnique(new GuardNode(bytecodeIf.condition(), nextTarget,
                            DeoptimizationReason.RuntimeConstraint, DeoptimizationAction.None,
                            negated, null,
                            nextTarget.getNodeSourcePosition()));

            // Moves every user of the begin node onto the guard, except the guard itself, which
            // must keep the begin as its anchor.
            nextTarget.replaceAtUsages(newGuard, u -> u != newGuard);

            guardSplits.add(Pair.create(bytecodeIf, nextTarget));

            graph.getDebug().dump(DebugContext.VERY_DETAILED_LEVEL, graph, "after floating %s as %s", bytecodeIf, newGuard);
            guards.add(newGuard);
            return null;
        }

        @Override
        public void exit(Block b, Object value) {
            // ignored for this visitor
        }

        public void removeGuardSplits() {
            graph.getDebug().dump(DebugContext.VERY_DETAILED_LEVEL, graph, "before removing %d guard splits", guardSplits.size());
            for (Pair<IfNode, AbstractBeginNode> bytecodeSplit : guardSplits) {
                IfNode split = bytecodeSplit.getLeft();
                AbstractBeginNode target = bytecodeSplit.getRight();
                // Keeps only the non-throwing successor, dropping the If and the throwing branch.
                graph.removeSplitPropagate(split, target);
            }
            graph.getDebug().dump(DebugContext.VERY_DETAILED_LEVEL, graph, "after removing %d guard splits", guardSplits.size());
        }
    }

    private static void postprocessLoopDispatch(StructuredGraph graph, ArrayList<LoopDispatch> dispatchList) {
        graph.getDebug().log("Postprocess %d loop dispatch ifs", dispatchList.size());
        for (LoopDispatch loopDispatch : dispatchList) {
            IfNode ifNode = loopDispatch.ifNode;
            LogicNode condition = ifNode.condition();
            ArrayList<GuardNode> guards = loopDispatch.guards;

            if (guards.size() == 0) {
                // A dispatch is recorded only after floating, and the policy requires throw nodes,
                // so an empty list means the state is inconsistent.
                GraalError.shouldNotReachHere("should only have duplicated this loop if we were going to float guards");
            }

            AbstractBeginNode ifOriginal = ifNode.trueSuccessor();
            AbstractBeginNode ifDupe = ifNode.falseSuccessor();
            FrameState dispatchState = FrameStateLookup.findState(ifNode);
            // The dispatch If took the place of the node after which a state was found during
            // duplication, so the lookup should still succeed.
            GraalError.guarantee(dispatchState != null, "We checked for a valid state before building a descriptor, there should still be one");

            // Check whether all floated guards ended up outside the loop.
            boolean allHoisted = true;
            LoopEx loop = loopDispatch.loop;
            for (GuardNode g : guards) {
                Node prevControl = g.getAnchor().asNode();
                // Guard movement may leave a guard inside the loop; a single one left inside means
                // the loop-entry checks cannot cover every iteration.
                if (!loop.isOutsideLoop(prevControl)) {
                    allHoisted = false;
                    break;
                }
            }

            graph.getDebug().log(DebugContext.DETAILED_LEVEL, "%s: hoisted all %d guards? %b", ifNode, guards.size(), allHoisted);
            if (allHoisted) {
                // Rebuild a sequence of If statements in front of the original loop in the true
                // branch. Failing checks branch to the duplicate loop via a merge.
                FixedNode ifOriginalNext = ifOriginal.next();
                // The chain of new Ifs is inserted between the true branch begin and the original
                // loop.
                ifOriginal.setNext(null);
                AbstractBeginNode nextOrigin = ifOriginal;
                MergeNode merge = graph.add(new MergeNode());
                ArrayList<IfNode> newIfs = new ArrayList<>();
                for (GuardNode guard : guards) {
                    graph.getDebug().dump(DebugContext.VERY_DETAILED_LEVEL, graph, "before un-floating guard %s", guard);
                    LogicNode guardCondition = guard.getCondition();
                    if (guard.isNegated()) {
                        // A negated guard passes when its condition is false, so the condition is
                        // flipped to make the true branch the passing path.
                        guardCondition = graph.addOrUniqueWithInputs(LogicNegationNode.create(guardCondition));
                    }
                    AbstractBeginNode beginNode = graph.add(new BeginNode());
                    EndNode endNode = graph.add(new EndNode());
                    merge.addForwardEnd(endNode);
                    AbstractBeginNode anotherBegin = graph.add(new BeginNode());
                    anotherBegin.setNext(endNode);
                    // The true branch continues toward the original loop; the false branch ends at
                    // the merge that leads into the duplicate loop.
                    IfNode nextIf = graph.add(new IfNode(guardCondition, beginNode, anotherBegin, BranchProbabilityNode.FAST_PATH_PROFILE));
                    // Users anchored on the guard now depend on the If branch that proved the
                    // condition.
                    guard.replaceAtUsagesAndDelete(beginNode);
                    newIfs.add(nextIf);
                    nextOrigin.setNext(nextIf);
                    nextOrigin = beginNode;
                    graph.getDebug().dump(DebugContext.VERY_DETAILED_LEVEL, graph, "after un-floating guard %s with new if %s", guard, nextIf);
                }
                nextOrigin.setNext(ifOriginalNext);
                // The duplicate loop is now reached only through the merge, so it is detached from
                // the dispatch If before that If is removed.
                ifNode.setFalseSuccessor(null);
                merge.setNext(ifDupe);
                graph.removeSplitPropagate(ifNode, ifNode.trueSuccessor());
                // With one guard the merge has a single end and is folded away, leaving no merge
                // to give a state to.
                MergeNode.removeMergeIfDegenerated(merge);
                if (merge.isAlive()) {
                    // Can use the dispatch If frame state
                    merge.setStateAfter(dispatchState);
                }
            } else {
                // Drop the floated guards and keep only the duplicate loop, which still has its
                // exception branches
                for (GuardNode guard : guards) {
                    // The guard users fall back to their anchor, and the original loop is dropped
                    // together with the true branch.
                    guard.replaceAtUsagesAndDelete(guard.getAnchor().asNode());
                }
                graph.removeSplitPropagate(ifNode, ifNode.falseSuccessor());
            }
            // The opaque contradiction has no other user once the dispatch If is gone.
            condition.safeDelete();
        }
    }
}
