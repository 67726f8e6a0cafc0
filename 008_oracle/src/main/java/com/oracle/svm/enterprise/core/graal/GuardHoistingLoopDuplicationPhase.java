/*
 * Duplicates hot counted loops that contain bytecode exception checks, so that checks which can be
 * proven before the loop are tested once, up front. For each candidate that Policy accepts,
 * duplicateLoops clones the whole loop and places an If with an opaque placeholder condition in
 * front of both copies. GuardFloatingVisitor then turns each exception-throwing If in the original
 * loop into a floating GuardNode and records it in the loop's LoopDispatch. Speculative guard
 * movement runs next on fresh loop data and may move these guards out of the loop.
 * postprocessDispatchIfs finally reads where each guard ended up: it either rebuilds the hoisted
 * checks as Ifs ahead of the original loop, with failures routed to the untouched copy, or drops
 * the original and keeps the copy.
 */
package com.oracle.svm.enterprise.core.graal;

import com.oracle.graal.compiler.enterprise.loop.LoopSizeUtil;
import com.oracle.graal.duplication.phases.simulation.DominatorTreeTraversal;
import com.oracle.graal.duplication.util.DuplicationUtil;
import com.oracle.svm.core.graal.nodes.ThrowBytecodeExceptionNode;

import java.util.ArrayList;
import java.util.BitSet;

import jdk.vm.ci.code.CodeUtil;
import jdk.vm.ci.meta.DeoptimizationAction;
import jdk.vm.ci.meta.DeoptimizationReason;

import org.graalvm.collections.EconomicSet;
import jdk.graal.compiler.debug.DebugContext;
import jdk.graal.compiler.debug.GraalError;
import jdk.graal.compiler.debug.Indent;
import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.graph.NodeFlood;
import jdk.graal.compiler.graph.iterators.NodeIterable;
import jdk.graal.compiler.loop.phases.SpeculativeGuardMovementPhase;
import jdk.graal.compiler.nodeinfo.InputType;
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
import jdk.graal.compiler.nodes.cfg.ControlFlowGraph;
import jdk.graal.compiler.nodes.cfg.HIRBlock;
import jdk.graal.compiler.nodes.extended.BranchProbabilityNode;
import jdk.graal.compiler.nodes.extended.OpaqueLogicNode;
import jdk.graal.compiler.nodes.loop.InductionVariable;
import jdk.graal.compiler.nodes.loop.LoopEx;
import jdk.graal.compiler.nodes.loop.LoopFragmentWhole;
import jdk.graal.compiler.nodes.loop.LoopsData;
import jdk.graal.compiler.options.OptionKey;
import jdk.graal.compiler.phases.common.CanonicalizerPhase;
import jdk.graal.compiler.phases.common.PostRunCanonicalizationPhase;
import jdk.graal.compiler.phases.common.util.OptimizationUtility;
import jdk.graal.compiler.phases.schedule.SchedulePhase;
import jdk.graal.compiler.phases.tiers.MidTierContext;

/**
 * Loop duplication to float guards out of a loop.
 */
public class GuardHoistingLoopDuplicationPhase extends PostRunCanonicalizationPhase<MidTierContext>  {
    /**
     * Option keys for the limits used by Policy and postprocessDispatchIfs; each HotCode key is
     * passed together with its base key to OptimizationUtility.chooseAdaptiveBudgetFactor.
     */
    public static class Options {
        public static final OptionKey<Boolean> enabled = new OptionKey<>(true);
        public static final OptionKey<Long> minHotness = new OptionKey<>((long) 1);
        public static final OptionKey<Integer> minBodyIterations = new OptionKey<>(4);
        public static final OptionKey<Integer> minBodyIterationsHotCode = new OptionKey<>(0);
        public static final OptionKey<Integer> maxSize = new OptionKey<>(64);
        public static final OptionKey<Integer> maxSizeHotCode = new OptionKey<>(2048);
        /**
         * Minimum share of a loop's floated guards that must end up anchored outside the loop for
         * the duplicate to be kept; with 0.5, 2 hoisted guards out of 4 are enough but 1 out of 4
         * is not.
         */
        public static final OptionKey<Double> hoistFraction = new OptionKey<>(0.5);
    }

    /**
     * Default heuristics: shouldDuplicate accepts every graph, and isProfitable decides per
     * counted loop, rejecting the loop at the first test that fails.
     */
    public static class Policy {
        public boolean shouldDuplicate(StructuredGraph graph) {
            return true;
        }

        /**
         * Requires a counted loop. Tests, in order: the loop is innermost, it has enough expected
         * body iterations, its header block has a relative frequency of at least 1.0, it contains
         * a ThrowBytecodeExceptionNode, one throw has the shape the visitor handles, and the
         * estimated size is within budget.
         */
        public boolean isProfitable(LoopEx loop, StructuredGraph graph, LoopsData loopsData) {
            assert loop.isCounted();
            DebugContext debug = graph.getDebug();
            if (!loop.loop().getChildren().isEmpty()) {
                debug.log(DebugContext.DETAILED_LEVEL, "don't duplicate %s: not an innermost loop", loop.loopBegin());
                return false;
            }

            // In a non-inverted loop the last header execution leaves the loop without running the
            // body, so one is subtracted; for example, a local frequency of 10 gives 9 considered
            // iterations, which passes the default minimum of 4.
            double consideredInLoop = loop.localLoopFrequency() - (loop.counted().isInverted() ? 0 : 1);
            int minBodyIterations = (int) OptimizationUtility.chooseAdaptiveBudgetFactor(graph, Options.minBodyIterations, Options.minBodyIterationsHotCode);
            if (SchedulePhase.Instance.compareRelativeFrequencies(consideredInLoop, minBodyIterations) < 0) {
                debug.log(DebugContext.DETAILED_LEVEL, "don't duplicate %s: body iterations %s below limit of %s", loop.loopBegin(), consideredInLoop, minBodyIterations);
                return false;
            }

            // Rejects loops whose header block is colder than relative frequency 1.0; for example,
            // 0.3 is rejected and 1.0 passes.
            double relativeFrequency = loopsData.getCFG().blockFor(loop.loopBegin()).getRelativeFrequency();
            if (SchedulePhase.Instance.compareRelativeFrequencies(relativeFrequency, 1.0) < 0) {
                debug.log(DebugContext.DETAILED_LEVEL, "don't duplicate %s: relative frequency %f too low", loop.loopBegin(), relativeFrequency);
                return false;
            }



            // A loop with no throw inside has nothing to float, so it is rejected without a log
            // entry.
            NodeIterable<ThrowBytecodeExceptionNode> exceptionNodes = loop.inside().nodes().filter(ThrowBytecodeExceptionNode.class);
            if (exceptionNodes.isEmpty()) {
                return false;
            }



            // One throw in the recognised shape is enough: a begin directly under an IfNode.
            // Throws in any other shape are skipped later by the visitor.
            boolean supported = false;
            for (ThrowBytecodeExceptionNode exception : exceptionNodes) {
                Node pred = exception.predecessor();
                if (pred instanceof AbstractBeginNode && ((AbstractBeginNode) pred).predecessor() instanceof IfNode) {
                    supported = true;
                    break;
                }
            }
            if (!supported) {
                debug.log(DebugContext.DETAILED_LEVEL, "don't duplicate %s: all bytecode exception throws have an unsupported graph shape", loop.loopBegin());
                return false;
            }

            // The size budget is the loop's estimated size minus the checks expected to disappear;
            // for example, an original size of 80 with 20 units of checks gives 60, which is
            // within the default maxSize of 64.
            int originalSize = LoopSizeUtil.estimateLoopSize(loop);
            int sizeWithoutChecks = originalSize - estimateSize(loop);
            int maxSize = (int) OptimizationUtility.chooseAdaptiveBudgetFactor(graph, Options.maxSize, Options.maxSizeHotCode);
            int sizeWithDuplicate = sizeWithoutChecks;
            if (sizeWithDuplicate > maxSize) {
                debug.log(DebugContext.DETAILED_LEVEL, "don't duplicate %s: estimated loop size %d above limit of %d (original loop size %d)", loop.loopBegin(), sizeWithDuplicate, maxSize, originalSize);
                return false;
            }

            return true;
        }



        /**
         * Counts each throw node and the IfNode above it, which is found by skipping a chain of
         * BeginNodes, and seeds a NodeFlood with the throw's inputs and the If's condition. Flood
         * nodes inside the loop with exactly one usage are counted as well, and their inputs are
         * added so that single-use expression trees feeding a check are counted as they are
         * reached; the flood marks nodes, so each flood node is counted at most once.
         */
        private static int estimateSize(LoopEx loop) {
            int estimatedSize = 0;

            NodeFlood estimatedLiveNodes = new NodeFlood(loop.loopBegin().graph());
            for (ThrowBytecodeExceptionNode exception : loop.inside().nodes().filter(ThrowBytecodeExceptionNode.class)) {
                estimatedSize += exception.estimatedNodeSize().value;
                estimatedLiveNodes.addAll(exception.inputs());

                Node pred = exception.predecessor();
                while (pred instanceof BeginNode) {
                    pred = ((BeginNode) pred).predecessor();
                }
                if (pred instanceof IfNode) {
                    IfNode ifNode = (IfNode) pred;
                    estimatedSize += ifNode.estimatedNodeSize().value;
                    estimatedLiveNodes.add(ifNode.condition());
                }
            }

            for (Node node : estimatedLiveNodes) {
                if (node.hasExactlyOneUsage() && !loop.isOutsideLoop(node)) {
                    /* Assume it's going to die. */
                    estimatedSize += node.estimatedNodeSize().value;
                    estimatedLiveNodes.addAll(node.inputs());
                }
            }

            return estimatedSize;
        }
    }

    /**
     * Ties a duplicated loop to the If that chooses between the original and the copy, and
     * collects the guards that GuardFloatingVisitor floated out of the original loop's exception
     * checks.
     */
    private static class LoopDispatch {
        final IfNode dispatchIf;
        final LoopEx loop;
        final ArrayList<GuardSplit> guards;

        LoopDispatch(IfNode dispatchIf, LoopEx loop) {
            this.dispatchIf = dispatchIf;
            this.loop = loop;
            this.guards = new ArrayList<>();
        }
    }

    /**
     * One floated exception check: the new guard, the exception-throwing If it came from, and that
     * If's non-throwing successor, which postprocessing either keeps when removing the If or
     * reconnects the guard's users to.
     */
    private static class GuardSplit {
        final GuardNode guard;
        final IfNode split;
        final AbstractBeginNode target;

        GuardSplit(GuardNode guard, IfNode split, AbstractBeginNode target) {
            this.guard = guard;
            this.split = split;
            this.target = target;
        }
    }

    /**
     * Consulted before any loop is duplicated and again for each counted loop.
     */
    private final Policy policy;



    public GuardHoistingLoopDuplicationPhase(Policy policy, CanonicalizerPhase canonicalizer) {
        super(canonicalizer);
        this.policy = policy;
    }

    @Override
    protected void run(StructuredGraph graph, MidTierContext context) {
        duplicateAndFloatGuards(graph, context);
    }

    /**
     * The steps must run in this order: guards have to exist before speculative guard movement can
     * hoist them, loop data is recomputed because duplication changed the graph, and
     * postprocessing reads the guard anchors as the movement left them. Returns early when the
     * graph has no loops, when the policy declines, or when no loop was duplicated.
     */
    private void duplicateAndFloatGuards(StructuredGraph graph, MidTierContext context) {
        if (!graph.hasLoops()) {
            return;
        }
        if (!policy.shouldDuplicate(graph)) {
            return;
        }

        // Counted-loop detection fills in the data that countedLoops() and loop.counted() return,
        // which duplicateLoops and Policy read.
        LoopsData loopsData = context.getLoopsDataProvider().getLoopsData(graph);
        loopsData.detectCountedLoops();

        ArrayList<LoopDispatch> dispatches = duplicateLoops(graph, loopsData);
        if (dispatches == null) {
            return;
        }
        graph.getDebug().dump(DebugContext.VERBOSE_LEVEL, graph, "after duplicating %d loops and floating guards", dispatches.size());

        /*
         * Move the floated guards as high as possible, then decide per loop whether the
         * duplicate is kept.
         */
        LoopsData updatedLoopsData = context.getLoopsDataProvider().getLoopsData(graph);
        updatedLoopsData.detectCountedLoops();
        SpeculativeGuardMovementPhase.performSpeculativeGuardMovement(context, graph, updatedLoopsData, true);
        graph.getDebug().dump(DebugContext.VERBOSE_LEVEL, graph, "after base speculative guard movement");

        postprocessDispatchIfs(graph, dispatches);
        graph.getDebug().dump(DebugContext.VERBOSE_LEVEL, graph, "after postprocessing duplicated loops");
    }

    /**
     * Returns null, not an empty list, when no loop qualifies, and the caller checks for that.
     * Each qualifying loop is cloned, a dispatch If is placed in front of both copies, and the
     * original loop's exception checks are floated into guards.
     */
    private ArrayList<LoopDispatch> duplicateLoops(StructuredGraph graph, LoopsData loopsData) {
        ArrayList<LoopDispatch> candidates = null;
        try (Indent indent = graph.getDebug().logAndIndent("Consider %s for duplication before speculative guard movement", graph.method().format("%h.%n"))) {
            for (LoopEx loop : loopsData.countedLoops()) {
                if (!policy.isProfitable(loop, graph, loopsData)) {
                    continue;
                }
                if (!(loop.counted().getCountedExit() instanceof LoopExitNode)) {
                    continue;
                }

                // For example, strides 1, -2 and 8 qualify, while a stride of 3 or a stride that
                // is not constant does not.
                InductionVariable limitIV = loop.counted().getLimitCheckedIV();
                if (!limitIV.isConstantStride() || !CodeUtil.isPowerOf2(Math.abs(limitIV.constantStride()))) {
                    /* Only loops with a constant power-of-two stride are duplicated. */
                    continue;
                }

                // Postprocessing looks up the same state again from the dispatch If and uses it as
                // the frame state of the merge that leads into the copy.
                FrameState stateBefore = DuplicationUtil.findStateBefore(loop.entryPoint());
                if (stateBefore == null) {
                    /* When we duplicate the loop, we also need a state to dispatch on. */
                    continue;
                }

                graph.getDebug().dump(DebugContext.DETAILED_LEVEL, graph, "before duplicating %s", loop.loopBegin());
                loop.loopBegin().getDebug().log("Duplicating loop: %s", loop.loopBegin());
                // The visitor below only visits blocks of the original loop, so exception checks
                // are floated in the original while the clone keeps its Ifs.
                LoopFragmentWhole cloneLoop = loop.whole().duplicate();

                /*
                 * Add a new control-flow split above the loop entry, i.e., connect the predecessor
                 * of the loop entry to the split.
                 */
                assert loop.entryPoint().predecessor() instanceof FixedWithNextNode;
                FixedWithNextNode loopPred = (FixedWithNextNode) loop.entryPoint().predecessor();
                // Detaches the loop entry from its predecessor so it can be wrapped in the new
                // begin of the true branch.
                loopPred.clearSuccessors();

                /* The "then" part executes the original loop. */
                AbstractBeginNode thenBegin = BeginNode.begin(loop.entryPoint());

                /* The "else" part executes the duplicated loop. */
                AbstractBeginNode elseBegin = BeginNode.begin(cloneLoop.entryPoint());

                /* Opaque placeholder condition; the dispatch is resolved during postprocessing. */
                LogicNode condition = graph.addWithoutUnique(new OpaqueLogicNode(LogicConstantNode.contradiction(graph)));

                // ALWAYS_TAKEN_PROFILE marks the true branch, which leads to the original loop, as
                // the expected path.
                IfNode loopDispatchIf = graph.add(new IfNode(condition, thenBegin, elseBegin, BranchProbabilityNode.ALWAYS_TAKEN_PROFILE));
                loopPred.setNext(loopDispatchIf);

                LoopDispatch dispatch = new LoopDispatch(loopDispatchIf, loop);
                graph.getDebug().dump(DebugContext.DETAILED_LEVEL, graph, "after duplicating %s", loop.loopBegin());

                // The traversal starts at the body block, so the header block, which dominates it,
                // is not visited; blocks in the subtree that lie outside the loop are filtered out
                // by the visitor.
                HIRBlock loopBodyBlock = loopsData.getCFG().blockFor(loop.counted().getBody());
                GuardFloatingVisitor visitor = new GuardFloatingVisitor(loop, dispatch.guards);
                DominatorTreeTraversal.visitFrom(loopsData.getCFG(), visitor, loopBodyBlock, 0, loopsData.getCFG().getMaxDominatorDepth());
                // The list is created lazily, which is why null tells the caller that nothing was
                // duplicated.
                if (candidates == null) {
                    candidates = new ArrayList<>();
                }
                candidates.add(dispatch);
            }
        }
        return candidates;
    }

    /**
     * For each dispatch, counts how many guards speculative guard movement anchored outside the
     * loop and decides whether to keep the duplication. If it is kept, each hoisted guard becomes
     * an If in front of the original loop, its failing side merges into the copy, and the matching
     * exception split inside the original loop is removed. Otherwise the original loop is dropped
     * and the copy, whose checks were never floated, remains. In both cases the dispatch If and
     * its placeholder condition are removed.
     */
    private static void postprocessDispatchIfs(StructuredGraph graph, ArrayList<LoopDispatch> dispatches) {
        DebugContext debug = graph.getDebug();
        debug.log("Postprocess %d loop dispatch ifs", dispatches.size());

        for (LoopDispatch dispatch : dispatches) {
            IfNode dispatchIf = dispatch.dispatchIf;
            LogicNode condition = dispatchIf.condition();
            ArrayList<GuardSplit> guards = dispatch.guards;
            // An empty guard list for a dispatch is reported as an internal error.
            if (guards.size() == 0) {
                GraalError.shouldNotReachHere("should only have duplicated this loop if we were going to float guards");
            }

            AbstractBeginNode trueTarget = dispatchIf.trueSuccessor();
            AbstractBeginNode falseTarget = dispatchIf.falseSuccessor();
            FrameState dispatchState = DuplicationUtil.findStateBefore(dispatchIf);
            GraalError.guarantee(dispatchState != null,
                    "We checked for a valid state before building a descriptor, there should still be one");

            LoopEx loop = dispatch.loop;
            EconomicSet<GuardNode> hoistedGuards = EconomicSet.create();
            for (GuardSplit guardSplit : guards) {
                GuardNode guard = guardSplit.guard;
                // A guard counts as hoisted when speculative guard movement left its anchor
                // outside the loop.
                if (loop.isOutsideLoop(guard.getAnchor().asNode())) {
                    hoistedGuards.add(guard);
                }
            }

            // For example, 3 hoisted out of 4 gives 0.75, which meets the default of 0.5, while 1
            // out of 4 gives 0.25 and is rejected, unless the method has hot global self time, in
            // which case one hoisted guard is enough.
            double fraction = (double) hoistedGuards.size() / guards.size();
            double minFraction = Options.hoistFraction.getValue(graph.getOptions());
            boolean duplicate = fraction >= minFraction;
            if (OptimizationUtility.hotGlobalSelfTime(graph) && hoistedGuards.size() > 0) {
                duplicate = true;
            }

            debug.log(DebugContext.DETAILED_LEVEL, "%s: hoisted %s of %s guards, minimal hoisting fraction %s, should duplicate? %s",
                    dispatchIf, hoistedGuards.size(), guards.size(), minFraction, duplicate);
            if (duplicate) {
                // Unhooks the original loop's entry so the chain of hoisted checks can be inserted
                // between the true branch and that entry.
                FixedNode originalLoopHeader = trueTarget.next();
                trueTarget.setNext(null);

                AbstractBeginNode currentTarget = trueTarget;
                // Joins the failing side of every hoisted check; the merge leads into the copy.
                MergeNode newLoopHeaderEnd = graph.add(new MergeNode());
                ArrayList<IfNode> newLoopGuardIfs = new ArrayList<>();
                for (GuardSplit guardSplit : guards) {
                    GuardNode guard = guardSplit.guard;

                    boolean doHoist = hoistedGuards.contains(guard);
                    debug.dump(DebugContext.VERY_DETAILED_LEVEL, graph, "before un-floating %s guard %s",
                            doHoist ? "hoisted" : "non-hoisted", guard);
                    if (doHoist) {
                        // A guard passes when its condition differs from its negated flag, so a
                        // negated guard's condition is wrapped in a negation and the new If's true
                        // side is always the passing path; for example, a throw on the true side
                        // of i >= n gives a negated guard and an If on !(i >= n).
                        LogicNode negatedCondition = guard.getCondition();
                        if (guard.isNegated()) {
                            negatedCondition = graph.addOrUniqueWithInputs(LogicNegationNode.create(negatedCondition));
                        }

                        AbstractBeginNode guardTrue = graph.add(new BeginNode());
                        AbstractBeginNode guardFalse = graph.add(new BeginNode());
                        IfNode guardIf = graph.add(new IfNode(negatedCondition, guardTrue, guardFalse, BranchProbabilityNode.FAST_PATH_PROFILE));
                        // The guard's users now depend on the passing side of the new If.
                        guard.replaceAtUsagesAndDelete(guardTrue);

                        // A failing check does not throw here; it ends in the merge and continues
                        // in the copy, which still performs its checks inside the loop.
                        final EndNode guardFailureEnd = graph.add(new EndNode());
                        newLoopHeaderEnd.addForwardEnd(guardFailureEnd);
                        guardFalse.setNext(guardFailureEnd);
                        newLoopGuardIfs.add(guardIf);
                        currentTarget.setNext(guardIf);
                        currentTarget = guardTrue;

                        debug.dump(DebugContext.VERY_DETAILED_LEVEL, graph, "after un-floating guard %s with new if %s", guard, guardIf);

                        // This check now runs before the original loop, so its exception If inside
                        // the loop is removed and only the continuing branch is kept.
                        graph.removeSplitPropagate(guardSplit.split, guardSplit.target);
                        debug.dump(DebugContext.VERY_DETAILED_LEVEL, graph, "after removing original exception split %s, keeping %s", guardSplit.split, guardSplit.target);
                    } else {
                        // A guard that stayed inside the loop is deleted, and its users go back to
                        // the continuing branch of the exception If, which remains in place.
                        AbstractBeginNode voidGuardReplacement = guardSplit.target;
                        guard.replaceAtUsagesAndDelete(voidGuardReplacement);

                        graph.getDebug().dump(DebugContext.VERY_DETAILED_LEVEL, graph, "after deleting guard %s and rewiring back to %s", guard, voidGuardReplacement);
                    }
                }

                /* Reconnect original loop header code. */
                currentTarget.setNext(originalLoopHeader);

                /* Dispatch based on condition now always resolves to the original loop. */
                dispatchIf.setFalseSuccessor(null);

                /* Failing hoisted guards continue in the duplicated loop. */
                newLoopHeaderEnd.setNext(falseTarget);
                // The false successor was cleared first so the copy's begin could become the
                // merge's next; removing the dispatch If now keeps only the chain that leads to
                // the original loop.
                graph.removeSplitPropagate(dispatchIf, dispatchIf.trueSuccessor());
                // With a single hoisted guard the merge has only one end and may be removed here,
                // which is why its liveness is checked before it gets a state.
                MergeNode.removeMergeIfDegenerated(newLoopHeaderEnd);

                if (newLoopHeaderEnd.isAlive()) {
                    // A merge that is still live needs a frame state, so the state found before
                    // the dispatch If is reused.
                    newLoopHeaderEnd.setStateAfter(dispatchState);
                }
            } else {
                /* Replace guards with their anchors. */
                for (GuardSplit guardSplit : guards) {
                    GuardNode guard = guardSplit.guard;
                    // The guard's users are redirected to its current anchor, which speculative
                    // guard movement may have changed, so the guard can be deleted.
                    Node voidGuardReplacement = guard.getAnchor().asNode();
                    guard.replaceAtUsagesAndDelete(voidGuardReplacement);
                }

                // Keeps the false successor, the copy with untouched exception Ifs, and removes
                // the branch to the original loop.
                graph.removeSplitPropagate(dispatchIf, dispatchIf.falseSuccessor());
            }

            // The placeholder condition has no users once the dispatch If is gone.
            condition.safeDelete();
        }
    }

    /**
     * Dominator-tree visitor that looks at each block of the loop ending in an IfNode with one
     * successor starting with a ThrowBytecodeExceptionNode, creates a GuardNode on that If's
     * condition and records it. The If itself stays in the graph until postprocessing removes or
     * keeps it.
     */
    public static class GuardFloatingVisitor implements ControlFlowGraph.RecursiveVisitor<Object> {
        private final ArrayList<GuardSplit> guards;
        private final BitSet loopBlocks;
        private final StructuredGraph graph;

        public GuardFloatingVisitor(LoopEx loop, ArrayList<GuardSplit> guards) {
            this.guards = guards;
            // A bit set indexed by block id marks the loop's blocks, so blocks outside the loop
            // that the traversal reaches are skipped.
            this.loopBlocks = new BitSet(loop.loopsData().getCFG().getBlocks().length);
            for (HIRBlock b : loop.loop().getBlocks()) {
                loopBlocks.set(b.getId());
            }
            graph = loop.loopBegin().graph();
        }

        @Override
        public Object enter(HIRBlock b) {
            if (!loopBlocks.get(b.getId())) {
                return null;
            }
            if (!(b.getEndNode() instanceof IfNode)) {
                return null;
            }

            IfNode ifNode = (IfNode) b.getEndNode();
            AbstractBeginNode rareSuccessor = null;
            AbstractBeginNode continueSuccessor = null;
            // If both successors throw, the true side is treated as the rare one.
            if (ifNode.trueSuccessor().next() instanceof ThrowBytecodeExceptionNode) {
                rareSuccessor = ifNode.trueSuccessor();
                continueSuccessor = ifNode.falseSuccessor();
            } else if (ifNode.falseSuccessor().next() instanceof ThrowBytecodeExceptionNode) {
                rareSuccessor = ifNode.falseSuccessor();
                continueSuccessor = ifNode.trueSuccessor();
            } else {
                return null;
            }

            IfNode exceptionIf = (IfNode) rareSuccessor.predecessor();
            graph.getDebug().dump(DebugContext.VERY_DETAILED_LEVEL, graph, "before floating %s", exceptionIf);
            // negated is true when the throw sits on the true side, so the guard passes exactly
            // when the condition leads to the continuing successor.
            boolean negated = rareSuccessor == exceptionIf.trueSuccessor();
            /* Float the exception check as a guard anchored at the continuing successor. */
            GuardNode guard = graph.addWithoutUnique(new GuardNode(exceptionIf.condition(), null, DeoptimizationReason.RuntimeConstraint, DeoptimizationAction.None, negated, null, continueSuccessor.getNodeSourcePosition()));
            // Guard-typed users of the continuing successor are moved to the new guard before the
            // anchor is set; in the reverse order the new anchor edge would be replaced as well
            // and the guard would point at itself.
            continueSuccessor.replaceAtUsages(guard, InputType.Guard);
            guard.setAnchor(continueSuccessor);
            graph.getDebug().dump(DebugContext.VERY_DETAILED_LEVEL, graph, "after floating %s as %s", exceptionIf, guard);
            guards.add(new GuardSplit(guard, exceptionIf, continueSuccessor));
            return null;
        }

        /**
         * No state is kept per block, so leaving a block needs no work.
         */
        @Override
        public void exit(HIRBlock b, Object state) {

        }
    }
}
