/*
 * Duplicates selected innermost counted loops so that the bytecode exception checks of one copy
 * can be hoisted, while the other copy keeps every check as a fallback. For each chosen loop,
 * duplicateCountedLoops puts an opaque dispatch if in front of it, with the original loop on the
 * true side and the duplicate on the false side. FloatingGuardVisitor turns each exception check
 * of the original loop into a floating guard, recorded in that loop's LoopDispatch. Speculative
 * guard movement then runs on rebuilt loops data. Finally postprocessDispatchIfs counts how many
 * guards left their loop and, per loop, either chains the hoisted guards as ifs before the
 * original loop or discards the original loop. LoopDuplicationPolicy and Options decide which
 * loops qualify.
 */
package com.oracle.svm.enterprise.core.graal;

import com.oracle.graal.compiler.enterprise.loop.LoopSizeEstimator;
import com.oracle.graal.duplication.phases.simulation.RecursiveVisitorRunner;
import com.oracle.graal.duplication.util.DuplicationUtil;
import com.oracle.svm.core.graal.nodes.ThrowBytecodeExceptionNode;

import java.util.ArrayList;
import java.util.BitSet;

import jdk.graal.compiler.core.common.NumUtil;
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
import jdk.graal.compiler.nodes.loop.Loop;
import jdk.graal.compiler.nodes.loop.LoopFragmentWhole;
import jdk.graal.compiler.nodes.loop.LoopsData;
import jdk.graal.compiler.options.OptionKey;
import jdk.graal.compiler.phases.common.CanonicalizerPhase;
import jdk.graal.compiler.phases.common.PostRunCanonicalizationPhase;
import jdk.graal.compiler.phases.common.util.OptimizationUtility;
import jdk.graal.compiler.phases.schedule.SchedulePhase;
import jdk.graal.compiler.phases.tiers.MidTierContext;
import jdk.vm.ci.code.CodeUtil;
import jdk.vm.ci.meta.DeoptimizationAction;
import jdk.vm.ci.meta.DeoptimizationReason;

import org.graalvm.collections.EconomicSet;

/**
 * The superclass applies the given canonicalizer after run, which cleans up the nodes left behind
 * by the rewiring below.
 */
public class GuardHoistingLoopDuplicationPhase extends PostRunCanonicalizationPhase<MidTierContext> {

    /**
     * Decides per graph and per loop whether duplication is tried; the base policy's methods can
     * be overridden to change both checks.
     */
    private final LoopDuplicationPolicy policy;

    public GuardHoistingLoopDuplicationPhase(LoopDuplicationPolicy policy, CanonicalizerPhase canonicalizerPhase) {
        super(canonicalizerPhase);
        this.policy = policy;
    }

    @Override
    protected void run(StructuredGraph graph, MidTierContext context) {
        duplicateLoops(graph, context);
    }

    /**
     * The steps must stay in this order: loops data is rebuilt after duplication because the graph
     * gained new loops and nodes, and guard movement must see the floated guards before
     * postprocessDispatchIfs checks where their anchors ended up.
     */
    private void duplicateLoops(StructuredGraph graph, MidTierContext context) {
        if (!graph.hasLoops()) {
            return;
        }
        if (!policy.shouldDuplicate(graph)) {
            return;
        }
        LoopsData data = context.getLoopsDataProvider().getLoopsData(graph);
        data.detectCountedLoops();
        ArrayList<LoopDispatch> dispatches = duplicateCountedLoops(graph, data);
        // A null result means no counted loop passed all checks, so nothing was duplicated and no
        // guard was created.
        if (dispatches == null) {
            return;
        }
        graph.getDebug().dump(DebugContext.VERBOSE_LEVEL, graph, "after duplicating %d loops and floating guards", dispatches.size());

        // Re-create the loops data for the duplicated graph and run speculative guard movement on it to hoist the
        // floated guards out of the loops.
        LoopsData afterDuplicateData = context.getLoopsDataProvider().getLoopsData(graph);
        afterDuplicateData.detectCountedLoops();
        SpeculativeGuardMovementPhase.performSpeculativeGuardMovement(context, graph, afterDuplicateData, true, false);
        graph.getDebug().dump(DebugContext.VERBOSE_LEVEL, graph, "after base speculative guard movement");
        // Keep the optimized loops where enough guards were hoisted, otherwise fall back to the unmodified duplicates.
        postprocessDispatchIfs(graph, dispatches);
        graph.getDebug().dump(DebugContext.VERBOSE_LEVEL, graph, "after postprocessing duplicated loops");
    }

    /**
     * Returns the dispatches created, or null rather than an empty list when no loop qualifies. A
     * frame state at the loop entry is required because postprocessDispatchIfs reads the state at
     * the dispatch if and insists it is non-null.
     */
    private ArrayList<LoopDispatch> duplicateCountedLoops(StructuredGraph graph, LoopsData data) {
        ArrayList<LoopDispatch> ret = null;
        try (Indent ignored1 = graph.getDebug().logAndIndent("Consider %s for duplication before speculative guard movement", graph.method().format("%h.%n"))) {
            for (Loop loop : data.countedLoops()) {
                if (!policy.isProfitableToDuplicate(loop, graph, data)) {
                    // duplication is not profitable for this loop
                    continue;
                }
                if (!(loop.counted().getCountedExit() instanceof LoopExitNode)) {
                    // the counted exit must be a loop exit
                    continue;
                }
                InductionVariable iv = loop.counted().getLimitCheckedIV();
                // Example: a stride of 4 or -4 passes because the absolute value 4 is a power of
                // two; a stride of 3 is rejected, as is a stride whose absolute value overflows,
                // such as the minimum int.
                if (!iv.isConstantStride() || NumUtil.absOverflows(iv.constantStride(), iv.strideNode()) || !CodeUtil.isPowerOf2(NumUtil.safeAbs(iv.constantStride(), iv.strideNode()))) {
                    // only constant power-of-two strides are supported
                    continue;
                }
                if (DuplicationUtil.stateOf(loop.entryPoint()) == null) {
                    // a frame state is needed for the merge exit
                    continue;
                }
                /*
                 * Safe to duplicate this loop
                 */
                graph.getDebug().dump(DebugContext.DETAILED_LEVEL, graph, "before duplicating %s", loop.loopBegin());
                loop.loopBegin().getDebug().log("Duplicating loop: %s", loop.loopBegin());
                // Duplicate the whole loop
                LoopFragmentWhole wholeDup = loop.whole().duplicate();
                assert loop.entryPoint().predecessor() instanceof FixedWithNextNode;
                // split off the entry point from the previous control flow
                FixedWithNextNode predOfLoopEnterLoop = (FixedWithNextNode) loop.entryPoint().predecessor();
                // The predecessor's next is cleared so the dispatch if can sit between it and the
                // loop entry; the duplicate's entry has no predecessor yet, so both entries are
                // wrapped in begin nodes.
                predOfLoopEnterLoop.clearSuccessors();
                AbstractBeginNode trueRegion = BeginNode.begin(loop.entryPoint());
                AbstractBeginNode falseRegion = BeginNode.begin(wholeDup.entryPoint());
                // The contradiction is wrapped in an OpaqueLogicNode so the canonicalizer cannot
                // fold the dispatch before postprocessDispatchIfs picks the surviving side;
                // addWithoutUnique gives each dispatch its own condition node, which
                // postprocessDispatchIfs deletes at the end.
                LogicNode condition = graph.addWithoutUnique(new OpaqueLogicNode(LogicConstantNode.contradiction(graph)));
                // a dispatch "if" between the original loop and its duplicate
                IfNode dispatch = graph.add(new IfNode(condition, trueRegion, falseRegion, BranchProbabilityNode.ALWAYS_TAKEN_PROFILE));
                predOfLoopEnterLoop.setNext(dispatch);
                // The record starts with no guards; the visitor and the overflow check below fill
                // l.guards.
                LoopDispatch l = new LoopDispatch(dispatch, loop);
                graph.getDebug().dump(DebugContext.DETAILED_LEVEL, graph, "after duplicating %s", loop.loopBegin());
                // float the bytecode exception checks of the loop body into guards
                HIRBlock loopStart = data.getCFG().blockFor(loop.counted().getBody());
                FloatingGuardVisitor visitor = new FloatingGuardVisitor(loop, l.guards);
                RecursiveVisitorRunner.runRecursive(data.getCFG(), visitor, loopStart, 0, data.getCFG().getMaxDominatorDepth());
                if (loop.counted().counterNeverOverflows()) {
                    // no overflow guard required
                } else {
                    // A counter that may wrap needs an overflow guard; it is anchored at the begin
                    // before the loop entry, so it is already outside the loop, and it is put
                    // first in the list so it becomes the first if of the chain.
                    LogicNode overflowGuardCondition = loop.counted().createOverflowGuardCondition();
                    GuardNode overflowGuard = graph.addWithoutUnique(
                                    new GuardNode(overflowGuardCondition, AbstractBeginNode.prevBegin(loop.entryPoint()), DeoptimizationReason.RuntimeConstraint, DeoptimizationAction.None, true, null,
                                                    trueRegion.getNodeSourcePosition()));
                    l.guards.add(0, new GuardRecord(overflowGuard, null, null));
                    loop.loopBegin().setOverflowGuard(overflowGuard);
                    graph.getDebug().dump(DebugContext.VERY_DETAILED_LEVEL, graph, "After creating overflow guard %s", overflowGuard);
                }
                if (ret == null) {
                    ret = new ArrayList<>();
                }
                ret.add(l);
            }
        }
        return ret;
    }

    /**
     * For each dispatch, keeps either the original loop behind a chain of guard ifs or only the
     * duplicate, then deletes the opaque dispatch condition. It relies on the dispatch if still
     * having both successors and a frame state, as duplicateCountedLoops set up.
     */
    private static void postprocessDispatchIfs(StructuredGraph graph, ArrayList<LoopDispatch> dispatches) {
        graph.getDebug().log("Postprocess %d loop dispatch ifs", dispatches.size());
        for (LoopDispatch loopDispatch : dispatches) {
            IfNode ifNode = loopDispatch.dispatchIf;
            LogicNode condition = ifNode.condition();
            ArrayList<GuardRecord> guards = loopDispatch.guards;
            if (guards.size() == 0) {
                GraalError.shouldNotReachHere("should only have duplicated this loop if we were going to float guards");
            }
            AbstractBeginNode trueRegion = ifNode.trueSuccessor();
            AbstractBeginNode falseRegion = ifNode.falseSuccessor();
            FrameState loopState = DuplicationUtil.stateOf(ifNode);
            GraalError.guarantee(loopState != null, "We checked for a valid state before building a descriptor, there should still be one");
            Loop loop = loopDispatch.loop;
            // decide if it is worth keeping the optimized loop by comparing the number of guards hoisted out of the
            // loop to all guards found
            EconomicSet<GuardNode> outsideGuards = EconomicSet.create();
            for (GuardRecord guardRecord : guards) {
                var guard = guardRecord.guard;
                // A guard counts as hoisted when guard movement left its anchor outside the loop;
                // a guard still anchored at its fallthrough begin inside the loop does not count.
                if (loop.isOutsideLoop(guard.getAnchor().asNode())) {
                    outsideGuards.add(guard);
                }
            }
            // Example: 3 of 4 guards outside gives 0.75, which meets the default fraction of 0.5;
            // 1 of 4 gives 0.25 and fails unless the hot-code rule below applies.
            double target = ((double) outsideGuards.size()) / guards.size();
            double minHoistingFraction = Options.hoistFraction.getValue(graph.getOptions());
            boolean hoisted = target >= minHoistingFraction;
            if ((OptimizationUtility.hotGlobalSelfTime(graph)) && outsideGuards.size() > 0) {
                // in hot code keep the optimized loop as soon as any guard was hoisted
                hoisted = true;
            }
            graph.getDebug().log(DebugContext.DETAILED_LEVEL, "%s: hoisted %s of %s guards, minimal hoisting fraction %s, should duplicate? %s", ifNode, outsideGuards.size(), guards.size(),
                            minHoistingFraction,
                            hoisted);
            // On success the true region becomes one if per hoisted guard, in record order, each
            // jumping to an end of dispatcherMergeExit when its check fails, followed by the
            // original loop; the merge continues into the duplicate loop, which still performs
            // every exception check.
            if (hoisted) {
                // append the optimized loop code to the dispatch
                FixedNode afterDispatch = trueRegion.next();
                trueRegion.setNext(null);
                AbstractBeginNode currentBegin = trueRegion;
                MergeNode dispatcherMergeExit = graph.add(new MergeNode());
                ArrayList<IfNode> unfloatedGuards = new ArrayList<>();
                for (GuardRecord guardRecord : guards) {
                    GuardNode floatingGuard = guardRecord.guard;
                    boolean hoistedGuard = outsideGuards.contains(floatingGuard);
                    graph.getDebug().dump(DebugContext.VERY_DETAILED_LEVEL, graph, "before un-floating %s guard %s", hoistedGuard ? "hoisted" : "non-hoisted", floatingGuard);
                    if (hoistedGuard) {
                        // we call this hoisted as the guard does not depend on the loop but on some region outside of it
                        LogicNode condNode = floatingGuard.getCondition();
                        // A negated guard passes when its condition is false, so the new if tests
                        // the negation to keep the true successor as the passing path.
                        if (floatingGuard.isNegated()) {
                            condNode = graph.addOrUniqueWithInputs(LogicNegationNode.create(condNode));
                        }
                        // for each guard we explode we jump to the next guard and from there either walk on or jump into the merge
                        BeginNode guardTrue = graph.add(new BeginNode());
                        BeginNode guardFalse;
                        EndNode end = graph.add(new EndNode());
                        dispatcherMergeExit.addForwardEnd(end);
                        guardFalse = graph.add(new BeginNode());
                        guardFalse.setNext(end);
                        // FAST_PATH_PROFILE marks passing the check as the expected outcome.
                        IfNode newIf = graph.add(new IfNode(condNode, guardTrue, guardFalse, BranchProbabilityNode.FAST_PATH_PROFILE));
                        // Nodes that depended on the guard now depend on the begin that is reached
                        // only when the check passed.
                        floatingGuard.replaceAtUsagesAndDelete(guardTrue);
                        unfloatedGuards.add(newIf);
                        // continue to chain nodes
                        currentBegin.setNext(newIf);
                        currentBegin = guardTrue;
                        graph.getDebug().dump(DebugContext.VERY_DETAILED_LEVEL, graph, "after un-floating guard %s cond %s with new if %s", floatingGuard, condNode, newIf);
                        if (guardRecord.split != null) {
                            // remove the original exception split, keeping the fallthrough
                            graph.removeSplitPropagate(guardRecord.split, guardRecord.fallback);
                            graph.getDebug().dump(DebugContext.VERY_DETAILED_LEVEL, graph, "after removing original exception split %s, keeping %s", guardRecord.split, guardRecord.fallback);
                        }
                    } else {
                        // the guard stays anchored in the loop, so rewire its usages back to the fallthrough
                        AbstractBeginNode fallback = guardRecord.fallback;
                        // The split stays in the loop, so this check is still done on each
                        // iteration of the kept loop.
                        floatingGuard.replaceAtUsagesAndDelete(fallback);
                        graph.getDebug().dump(DebugContext.VERY_DETAILED_LEVEL, graph, "after deleting guard %s and rewiring back to %s", floatingGuard, fallback);
                    }
                }
                // The last passing begin, or the true region itself if no guard was hoisted, leads
                // into the original loop.
                currentBegin.setNext(afterDispatch);
                // The false successor is detached first so that removing the dispatch if keeps the
                // duplicate, now reached through the merge, instead of deleting it.
                ifNode.setFalseSuccessor(null);
                dispatcherMergeExit.setNext(falseRegion);
                graph.removeSplitPropagate(ifNode, ifNode.trueSuccessor());
                // the merge may be removed if it is degenerated
                MergeNode.removeMergeIfDegenerated(dispatcherMergeExit);
                // A surviving merge needs a state after; the state taken at the dispatch if fits
                // because only the guard ifs lie between the dispatch and the merge.
                if (dispatcherMergeExit.isAlive()) {
                    dispatcherMergeExit.setStateAfter(loopState);
                }
            } else {
                // keep only the unmodified duplicate in the false region
                for (GuardRecord guardRecord : guards) {
                    GuardNode floatingGuard = guardRecord.guard;
                    // remove the floated guard, rewiring its usages to its anchor
                    floatingGuard.replaceAtUsagesAndDelete(floatingGuard.getAnchor().asNode());
                }
                // Keeping the false successor removes the true region, so only the duplicate with
                // its unchanged checks remains.
                graph.removeSplitPropagate(ifNode, ifNode.falseSuccessor());
            }
            // The condition belonged to this dispatch alone and has no user once the if is gone.
            condition.safeDelete();
        }
    }

    /**
     * Visits blocks starting at the loop body. For each block of the original loop ending in an if
     * with one successor that directly throws a bytecode exception, it adds a floating guard for
     * that check and leaves the if in place; no per-block value is returned.
     */
    public static class FloatingGuardVisitor implements ControlFlowGraph.RecursiveVisitor<Object> {

        private final ArrayList<GuardRecord> guards;
        /**
         * Ids of the original loop's blocks, sized by the CFG's block count, so blocks reached
         * outside the loop are skipped.
         */
        private final BitSet loopBlocks;
        private final StructuredGraph graph;

        public FloatingGuardVisitor(Loop loop, ArrayList<GuardRecord> floatedGuards) {
            this.guards = floatedGuards;
            this.loopBlocks = new BitSet(loop.loopsData().getCFG().getBlocks().length);
            for (var b : loop.getCFGLoop().getBlocks()) {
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
            IfNode container = (IfNode) b.getEndNode();
            AbstractBeginNode throwingSucc = null;
            AbstractBeginNode fallthroughOnFalseSucc = null;
            // If both successors throw, the true successor is taken as the throwing one.
            if (container.trueSuccessor().next() instanceof ThrowBytecodeExceptionNode) {
                throwingSucc = container.trueSuccessor();
                fallthroughOnFalseSucc = container.falseSuccessor();
            } else if (container.falseSuccessor().next() instanceof ThrowBytecodeExceptionNode) {
                throwingSucc = container.falseSuccessor();
                fallthroughOnFalseSucc = container.trueSuccessor();
            } else {
                return null;
            }
            var predIf = (IfNode) throwingSucc.predecessor();
            graph.getDebug().dump(DebugContext.VERY_DETAILED_LEVEL, graph, "before floating %s", predIf);
            // Example: for if (i >= length) throw, the throwing branch is the true successor, so
            // the guard is negated and passes while i >= length is false.
            final boolean negated = throwingSucc == predIf.trueSuccessor();
            var guardNode = graph.addWithoutUnique(new GuardNode(predIf.condition(), null, DeoptimizationReason.RuntimeConstraint, DeoptimizationAction.None, negated, null,
                            fallthroughOnFalseSucc.getNodeSourcePosition()));
            // Nodes guarded by the fallthrough begin now depend on the guard, which is anchored at
            // that same begin until guard movement moves it.
            fallthroughOnFalseSucc.replaceAtUsages(guardNode, InputType.Guard);
            guardNode.setAnchor(fallthroughOnFalseSucc);
            graph.getDebug().dump(DebugContext.VERY_DETAILED_LEVEL, graph, "after floating %s as %s", predIf, guardNode);
            // The if is recorded as the split so it can be removed when the guard is hoisted; the
            // fallthrough is recorded so the guard's users can be rewired back when it is not.
            guards.add(new GuardRecord(guardNode, predIf, fallthroughOnFalseSucc));
            return null;
        }

        @Override
        public void exit(HIRBlock b, Object value) {
        }
    }

    /**
     * Allows every graph and judges each counted loop by nesting, frequency, the presence of
     * bytecode exception checks and estimated size.
     */
    public static class LoopDuplicationPolicy {

        public boolean shouldDuplicate(@SuppressWarnings("unused") StructuredGraph graph) {
            return true;
        }

        public boolean isProfitableToDuplicate(Loop loop, StructuredGraph graph, LoopsData data) {
            assert loop.isCounted();
            DebugContext debug = graph.getDebug();

            // only innermost loops are duplicated
            if (!loop.getCFGLoop().getChildren().isEmpty()) {
                debug.log(DebugContext.DETAILED_LEVEL, "don't duplicate %s: not an innermost loop", loop.loopBegin());
                return false;
            }

            // bail if the loop is too infrequent
            double iterations = loop.localLoopFrequency() - (loop.counted().isInverted() ? 0 : 1);
            // Picks between the regular value and the hot-code value, 4 and 0 by default.
            int minBodyIterations = OptimizationUtility.chooseAdaptiveBudgetFactor(graph, Options.minBodyIterations, Options.minBodyIterationsHotCode);
            if (SchedulePhase.Instance.compareRelativeFrequencies(iterations, minBodyIterations) < 0) {
                debug.log(DebugContext.DETAILED_LEVEL, "don't duplicate %s: body iterations %s below limit of %s", loop.loopBegin(), iterations, minBodyIterations);
                return false;
            }
            // The loop begin block must have a relative frequency of at least 1.0.
            double entryFrequency = data.getCFG().blockFor(loop.loopBegin()).getRelativeFrequency();
            if (SchedulePhase.Instance.compareRelativeFrequencies(entryFrequency, 1.0) < 0) {
                debug.log(DebugContext.DETAILED_LEVEL, "don't duplicate %s: relative frequency %f too low", loop.loopBegin(), entryFrequency);
                return false;
            }

            // the loop must contain bytecode exception checks that can be turned into guards
            NodeIterable<ThrowBytecodeExceptionNode> allThrowingNodes = loop.inside().nodes().filter(ThrowBytecodeExceptionNode.class);
            if (allThrowingNodes.isEmpty()) {
                return false;
            }

            // At least one throw must sit right after a begin whose predecessor is an if, which is
            // the shape FloatingGuardVisitor can float.
            boolean noneMatch = true;
            for (ThrowBytecodeExceptionNode exceptionNode : allThrowingNodes) {
                Node pred = exceptionNode.predecessor();
                if (pred instanceof AbstractBeginNode && ((AbstractBeginNode) pred).predecessor() instanceof IfNode) {
                    noneMatch = false;
                    break;
                }
            }

            // none of the exception throws is a successor of an if
            if (noneMatch) {
                debug.log(DebugContext.DETAILED_LEVEL, "don't duplicate %s: all bytecode exception throws have an unsupported graph shape", loop.loopBegin());
                return false;
            }

            // estimate the loop size without the nodes that only serve the exception checks
            int originalSize = LoopSizeEstimator.estimateLoopSize(loop);
            // Example: an estimated size of 80, of which 30 only serves the exception checks,
            // gives 50, which is within the default limit of 64.
            int reducedSize = originalSize - estimateLoopSize(loop);

            int maxSize = OptimizationUtility.chooseAdaptiveBudgetFactor(graph, Options.maxSize, Options.maxSizeHotCode);
            if (reducedSize > maxSize) {
                debug.log(DebugContext.DETAILED_LEVEL, "don't duplicate %s: estimated loop size %d above limit of %d (original loop size %d)", loop.loopBegin(), reducedSize, maxSize, originalSize);
                return false;
            }
            return true;
        }

        /**
         * Sums the estimated size of each throw node, of the if reached by skipping begin nodes
         * above it, and of in-loop nodes used only by these. Those nodes are found by a flood that
         * adds the inputs of each node it counts; a node with several usages stops the flood, as
         * other code may need it.
         */
        private static int estimateLoopSize(Loop loop) {
            NodeFlood flood = new NodeFlood(loop.loopBegin().graph());
            int totalLoopSize = 0;
            var allThrowingNodes = loop.inside().nodes().filter(ThrowBytecodeExceptionNode.class);
            for (var exceptionNode : allThrowingNodes) {
                totalLoopSize += exceptionNode.estimatedNodeSize().value;
                flood.addAll(exceptionNode.inputs());

                Node pred = exceptionNode.predecessor();
                while (pred instanceof BeginNode) {
                    pred = ((BeginNode) pred).predecessor();
                }
                if (pred instanceof IfNode predIf) {
                    totalLoopSize += predIf.estimatedNodeSize().value;
                    flood.add(predIf.condition());
                }
            }
            for (Node current : flood) {
                // The flood also yields nodes added during iteration, so the walk is transitive;
                // nodes failing the check are visited but add no size and no inputs.
                if (current.hasExactlyOneUsage() && !loop.isOutsideLoop(current)) {
                    totalLoopSize += current.estimatedNodeSize().value;
                    flood.addAll(current.inputs());
                }
            }
            return totalLoopSize;
        }
    }

    /**
     * Links a floating guard to the if it came from, so postprocessDispatchIfs can either turn the
     * guard into an if before the loop and drop the split, or drop the guard.
     */
    private static class GuardRecord {
        // the floated guard
        final GuardNode guard;
        // the original exception split, null for the overflow guard
        final IfNode split;
        // the non-throwing successor of the split
        final AbstractBeginNode fallback;

        GuardRecord(GuardNode guard, IfNode split, AbstractBeginNode fallback) {
            this.guard = guard;
            this.split = split;
            this.fallback = fallback;
        }
    }

    /**
     * Helper class to keep track of dispatches and their contained guards.
     */
    private static class LoopDispatch {
        final IfNode dispatchIf;
        final Loop loop;
        /**
         * Holds the overflow guard first when present, then the guards in visit order; hoisted
         * ones are chained as ifs in this order.
         */
        final ArrayList<GuardRecord> guards;

        LoopDispatch(IfNode dispatchIf, Loop loop) {
            this.dispatchIf = dispatchIf;
            this.loop = loop;
            this.guards = new ArrayList<>();
        }
    }

    /**
     * Defaults read by this phase; the HotCode variants replace the regular values through
     * chooseAdaptiveBudgetFactor, and hoistFraction is the share of a loop's guards that must end
     * outside it.
     */
    public static class Options {
        public static final OptionKey<Boolean> enabled = new OptionKey<>(true);

        public static final OptionKey<Long> minHotness = new OptionKey<>(1L);

        public static final OptionKey<Integer> minBodyIterations = new OptionKey<>(4);

        public static final OptionKey<Integer> minBodyIterationsHotCode = new OptionKey<>(0);

        public static final OptionKey<Integer> maxSize = new OptionKey<>(64);

        public static final OptionKey<Integer> maxSizeHotCode = new OptionKey<>(2048);

        public static final OptionKey<Double> hoistFraction = new OptionKey<>(0.5d);
    }
}
