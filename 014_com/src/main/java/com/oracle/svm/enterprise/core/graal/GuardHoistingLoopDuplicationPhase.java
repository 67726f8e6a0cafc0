/*
 * Speeds up hot innermost counted loops whose bytecode exception checks can be hoisted, by
 * duplicating each chosen loop behind a dispatch if whose true side is the original loop (the fast
 * path) and whose false side is the copy (the slow path). Inside the original loop, each exception
 * check that ends a block turns into a floating guard anchored at its normal successor.
 * Speculative guard movement then runs with a materializer that adds extra overflow guards to the
 * same per-loop descriptor. Postprocessing reads where each guard ended up: if enough were
 * anchored outside the fast loop, hoisted guards become ifs in front of it that branch to the slow
 * loop; otherwise the guards are removed and the fast loop is discarded. The list of dispatch
 * descriptors carries the shared state through these steps, and the steps must run in this order.
 */
package com.oracle.svm.enterprise.core.graal;

import com.oracle.graal.compiler.enterprise.loop.EnterpriseLoopUtility;
import com.oracle.graal.duplication.phases.simulation.SimulationCFGTraversal;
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
import jdk.graal.compiler.nodes.LoopBeginNode;
import jdk.graal.compiler.nodes.LoopExitNode;
import jdk.graal.compiler.nodes.MergeNode;
import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.nodes.cfg.ControlFlowGraph;
import jdk.graal.compiler.nodes.cfg.HIRBlock;
import jdk.graal.compiler.nodes.debug.ControlFlowAnchorNode;
import jdk.graal.compiler.nodes.extended.BranchProbabilityNode;
import jdk.graal.compiler.nodes.extended.OpaqueLogicNode;
import jdk.graal.compiler.nodes.loop.CountedLoopInfo;
import jdk.graal.compiler.nodes.loop.InductionVariable;
import jdk.graal.compiler.nodes.loop.Loop;
import jdk.graal.compiler.nodes.loop.LoopFragmentWhole;
import jdk.graal.compiler.nodes.loop.LoopsData;
import jdk.graal.compiler.options.OptionKey;
import jdk.graal.compiler.phases.common.CanonicalizerPhase;
import jdk.graal.compiler.phases.common.PostRunCanonicalizationPhase;
import jdk.graal.compiler.phases.common.util.GlobalProfilesOptimizationUtility;
import jdk.graal.compiler.phases.schedule.SchedulePhase;
import jdk.graal.compiler.phases.tiers.MidTierContext;
import jdk.vm.ci.code.CodeUtil;
import jdk.vm.ci.meta.DeoptimizationAction;
import jdk.vm.ci.meta.DeoptimizationReason;

import org.graalvm.collections.EconomicMap;
import org.graalvm.collections.EconomicSet;

/**
 * Mid-tier phase whose canonicalizer is handed to the superclass; all work happens in runPhase.
 */
public class GuardHoistingLoopDuplicationPhase extends PostRunCanonicalizationPhase<MidTierContext> {

    public static class Options {
        public static final OptionKey<Boolean> GuardHoistingLoopDuplication = new OptionKey<>(true);

        public static final OptionKey<Long> GuardHoistingLoopDuplicationMinHotness = new OptionKey<>(1L);

        /**
         * Lower bound on estimated body iterations per loop entry, read through
         * selectOptionBySignificance together with the hot-code variant below (defaults 4 and 0).
         */
        public static final OptionKey<Integer> GuardHoistingLoopDuplicationMinBodyIterations = new OptionKey<>(4);

        public static final OptionKey<Integer> GuardHoistingLoopDuplicationMinBodyIterationsHotCode = new OptionKey<>(0);

        /**
         * Upper bound on the loop size after subtracting the estimated savings from floated
         * exception paths, paired with the hot-code variant below (defaults 64 and 2048).
         */
        public static final OptionKey<Integer> GuardHoistingLoopDuplicationMaxSize = new OptionKey<>(64);

        public static final OptionKey<Integer> GuardHoistingLoopDuplicationMaxSizeHotCode = new OptionKey<>(2048);

        /**
         * Minimal share of a loop's floated guards that must end up anchored outside the fast path
         * loop for the duplication to be kept; 0.5 keeps 2 hoisted out of 4.
         */
        public static final OptionKey<Double> GuardHoistingLoopDuplicationHoistFraction = new OptionKey<>(0.5);
    }

    /**
     * Consulted once per graph and once per counted loop to decide what gets duplicated.
     */
    private final Policies policies;

    /**
     * The class and its public methods are not final, so a subclass can replace either decision.
     */
    public static class Policies {
        /**
         * Whether guard hoisting loop duplication should be attempted in the given graph.
         */
        public boolean shouldTryDuplicationInMethod(StructuredGraph graph) {
            // Every graph that has loops is considered.
            return true;
        }

        /**
         * Only innermost, sufficiently hot counted loops that contain floatable bytecode exception
         * throws and whose estimated size after floating is small enough are duplicated.
         */
        public boolean shouldTryDuplicateLoop(Loop loop, StructuredGraph graph, LoopsData loops) {
            // Callers pass only loops from LoopsData.countedLoops(), which needs
            // detectCountedLoops to have run.
            assert loop.isCounted();
            DebugContext debug = graph.getDebug();
            // A loop with child loops in the CFG is rejected, so only innermost loops are
            // duplicated.
            if (!loop.getCFGLoop().getChildren().isEmpty()) {
                debug.log(DebugContext.DETAILED_LEVEL, "don't duplicate %s: not an innermost loop", loop.loopBegin());
                return false;
            }

            // In a non-inverted loop the header is visited once more than the body, on the visit
            // that leaves the loop, so one is subtracted: a local frequency of 5 gives 4 body
            // iterations, which meets the default limit of 4.
            double bodyIterations = loop.localLoopFrequency() - (loop.counted().isInverted() ? 0 : 1);
            int bodyIterationsLimit = GlobalProfilesOptimizationUtility.selectOptionBySignificance(graph,
                            Options.GuardHoistingLoopDuplicationMinBodyIterations, Options.GuardHoistingLoopDuplicationMinBodyIterationsHotCode);
            // A negative compare means the body runs fewer times than the limit.
            if (SchedulePhase.Instance.compareRelativeFrequencies(bodyIterations, bodyIterationsLimit) < 0) {
                debug.log(DebugContext.DETAILED_LEVEL, "don't duplicate %s: body iterations %s below limit of %s",
                                loop.loopBegin(), bodyIterations, bodyIterationsLimit);
                return false;
            }

            // Relative frequency of the loop header block, compared below against 1.0.
            double loopBeginRelativeFrequency = loops.getCFG().blockFor(loop.loopBegin()).getRelativeFrequency();
            // For a strip-mined inner loop the outer strip-mined loop's header frequency is used
            // if it is larger, so hotness counts the whole strip-mined nest.
            if (loop.loopBegin().isAnyStripMinedInner()) {
                // check if the outer (strip-mined) loop is hot, too
                final LoopBeginNode outerLoopBegin = loop.parent() != null ? loop.parent().loopBegin() : null;
                if (outerLoopBegin != null && outerLoopBegin.isAnyStripMinedOuter()) {
                    loopBeginRelativeFrequency = Math.max(loopBeginRelativeFrequency, loops.getCFG().blockFor(outerLoopBegin).getRelativeFrequency());
                }
            }

            // The header must be at least as frequent as relative frequency 1.0; smaller values
            // reject the loop.
            if (SchedulePhase.Instance.compareRelativeFrequencies(loopBeginRelativeFrequency, 1.0D) < 0) {
                debug.log(DebugContext.DETAILED_LEVEL, "don't duplicate %s: relative frequency %f too low", loop.loopBegin(), loopBeginRelativeFrequency);
                return false;
            }

            // see if we have bytecode exception throws that we can float
            NodeIterable<ThrowBytecodeExceptionNode> exceptionThrows = loop.inside().nodes().filter(ThrowBytecodeExceptionNode.class);
            if (exceptionThrows.isEmpty()) {
                return false;
            }

            // Only throws whose predecessor is a begin directly below an IfNode have the shape
            // ThrowBytecodeExceptionVisitor can float; one such throw is enough to continue.
            boolean haveIfControllingExceptionThrow = false;
            for (ThrowBytecodeExceptionNode exceptionThrow : exceptionThrows) {
                Node predecessor = exceptionThrow.predecessor();
                if (predecessor instanceof AbstractBeginNode && predecessor.predecessor() instanceof IfNode) {
                    haveIfControllingExceptionThrow = true;
                    break;
                }
            }
            if (!haveIfControllingExceptionThrow) {
                debug.log(DebugContext.DETAILED_LEVEL, "don't duplicate %s: all bytecode exception throws have an unsupported graph shape", loop.loopBegin());
                return false;
            }

            // Any ControlFlowAnchorNode inside the loop rejects it.
            boolean hasControlFlowAnchors = loop.inside().nodes().stream().anyMatch(ControlFlowAnchorNode.class::isInstance);
            if (hasControlFlowAnchors) {
                debug.log(DebugContext.DETAILED_LEVEL, "don't duplicate %s: contains control flow anchors", loop.loopBegin());
                return false;
            }

            // The size after floating is estimated by subtracting the savings from the current
            // size: a loop of 80 with savings of 20 gives 60, which passes the default limit of
            // 64.
            int originalLoopSize = EnterpriseLoopUtility.loopSize(loop);
            int estimatedSize = originalLoopSize - estimateSizeReduction(loop);
            int loopMaxSize = GlobalProfilesOptimizationUtility.selectOptionBySignificance(graph,
                            Options.GuardHoistingLoopDuplicationMaxSize, Options.GuardHoistingLoopDuplicationMaxSizeHotCode);
            if (estimatedSize > loopMaxSize) {
                debug.log(DebugContext.DETAILED_LEVEL, "don't duplicate %s: estimated loop size %d above limit of %d (original loop size %d)",
                                loop.loopBegin(), estimatedSize, loopMaxSize, originalLoopSize);
                return false;
            }

            return true;
        }

        /**
         * Adds up the size of every throw, of its controlling if and of the loop nodes that only
         * feed them. The flood starts from the throw inputs and if conditions; a node counts once
         * if it has exactly one usage and lies in the loop, and its inputs are then flooded too.
         * For example, a bounds check whose compare is used only by that if adds the compare, and
         * then any single-use arithmetic that feeds it.
         */
        private static int estimateSizeReduction(Loop loop) {
            NodeFlood flood = new NodeFlood(loop.loopBegin().graph());
            int estimatedSavings = 0;
            for (ThrowBytecodeExceptionNode throwNode : loop.inside().nodes().filter(ThrowBytecodeExceptionNode.class)) {
                estimatedSavings += throwNode.estimatedNodeSize().value;
                flood.addAll(throwNode.inputs());

                Node pred = throwNode.predecessor();
                // Only plain BeginNodes are skipped; any other predecessor stops the walk, and
                // only an IfNode adds its size and condition.
                while (pred instanceof BeginNode) {
                    // skip begin nodes up to the controlling split
                    pred = pred.predecessor();
                }
                if (pred instanceof IfNode) {
                    IfNode ifNode = (IfNode) pred;
                    estimatedSavings += ifNode.estimatedNodeSize().value;
                    flood.add(ifNode.condition());
                }
            }

            // NodeFlood also visits nodes added during this loop, so chains of single-use inputs
            // are followed transitively, and each node is visited once.
            for (Node n : flood) {
                if (n.hasExactlyOneUsage() && !loop.isOutsideLoop(n)) {
                    estimatedSavings += n.estimatedNodeSize().value;
                    flood.addAll(n.inputs());
                }
            }
            return estimatedSavings;
        }
    }

    public GuardHoistingLoopDuplicationPhase(Policies policies, CanonicalizerPhase canonicalizer) {
        super(canonicalizer);
        this.policies = policies;
    }

    @Override
    protected void run(StructuredGraph graph, MidTierContext context) {
        runPhase(graph, context);
    }

    /**
     * Reads the loops, duplicates and floats, runs guard movement on the changed graph, then
     * resolves every dispatch; each step depends on what the previous one left behind.
     */
    private void runPhase(StructuredGraph graph, MidTierContext context) {
        if (!graph.hasLoops()) {
            return;
        }

        if (!policies.shouldTryDuplicationInMethod(graph)) {
            return;
        }

        // detectCountedLoops must run before countedLoops() can be used in
        // duplicateLoopsAndFloatGuards.
        LoopsData loops = context.getLoopsDataProvider().getLoopsData(graph);
        loops.detectCountedLoops();

        ArrayList<LoopDispatchDescriptor> loopDispatchIfs = duplicateLoopsAndFloatGuards(graph, loops);
        // Null means no loop was duplicated, so guard movement and postprocessing are skipped.
        if (loopDispatchIfs == null) {
            return;
        } else {
            graph.getDebug().dump(DebugContext.VERBOSE_LEVEL, graph, "after duplicating %d loops and floating guards", loopDispatchIfs.size());
        }

        // Loop data is rebuilt because duplication added loops and nodes that the earlier
        // LoopsData does not describe.
        loops = context.getLoopsDataProvider().getLoopsData(graph);
        loops.detectCountedLoops();
        boolean ignoreFrequency = true;
        boolean useSpeculationLog = false;
        // Lets guard movement add overflow guards to the descriptor of the loop that a guard
        // belongs to, so postprocessing handles them with the other guards.
        SpeculativeGuardMovementPhase.OverflowConditionGuardMaterializer overflowGuardMaterializer = new LoopDuplicationOverflowGuardMaterializer(loopDispatchIfs);
        SpeculativeGuardMovementPhase.performSpeculativeGuardMovement(context, graph, loops, ignoreFrequency, useSpeculationLog, overflowGuardMaterializer);

        graph.getDebug().dump(DebugContext.VERBOSE_LEVEL, graph, "after base speculative guard movement");
        // Postprocessing needs the anchors chosen by guard movement to tell hoisted guards from
        // guards that stayed in the loop.
        postprocessDuplicatedLoops(graph, loopDispatchIfs);
        graph.getDebug().dump(DebugContext.VERBOSE_LEVEL, graph, "after postprocessing duplicated loops");
    }

    /**
     * Returns one descriptor per duplicated loop, or null if no loop qualified; for each loop the
     * list holds the overflow guards first, followed by the guards floated from exception checks.
     */
    private ArrayList<LoopDispatchDescriptor> duplicateLoopsAndFloatGuards(StructuredGraph graph, LoopsData loops) {
        ArrayList<LoopDispatchDescriptor> loopDispatchIfs = null;
        try (Indent indent = graph.getDebug().logAndIndent("Consider %s for duplication before speculative guard movement", graph.method().format("%h.%n"))) {
            for (Loop originalLoop : loops.countedLoops()) {
                if (!policies.shouldTryDuplicateLoop(originalLoop, graph, loops)) {
                    continue;
                }

                // Only loops whose counted exit is a LoopExitNode are duplicated.
                if (!(originalLoop.counted().getCountedExit() instanceof LoopExitNode)) {
                    continue;
                }

                // Taking the absolute value of the stride must not overflow, and the result must
                // be a power of two: strides 4 and -8 pass, while 3 or a non-constant stride skips
                // the loop.
                InductionVariable checkIv = originalLoop.counted().getLimitCheckedIV();
                if (!checkIv.isConstantStride() || NumUtil.absOverflows(checkIv.constantStride(), checkIv.strideNode()) || !CodeUtil.isPowerOf2(
                                NumUtil.safeAbs(checkIv.constantStride(), checkIv.strideNode()))) {
                    // only constant power of two strides are supported
                    continue;
                }

                // The last frame state before the loop is later used for the slow path merge; a
                // loop without one is skipped before the graph is changed.
                FrameState beforeLoopState = DuplicationUtil.findLastFrameState(originalLoop.entryPoint());
                if (beforeLoopState == null) {
                    continue;
                }

                graph.getDebug().dump(DebugContext.DETAILED_LEVEL, graph, "before duplicating %s", originalLoop.loopBegin());
                originalLoop.loopBegin().getDebug().log("Duplicating loop: %s", originalLoop.loopBegin());

                // The copy becomes the slow path loop; the original keeps its identity and becomes
                // the fast path loop recorded in the descriptor.
                LoopFragmentWhole duplicateLoop = originalLoop.whole().duplicate();
                assert originalLoop.entryPoint().predecessor() instanceof FixedWithNextNode;
                FixedWithNextNode originalPredecessor = (FixedWithNextNode) originalLoop.entryPoint().predecessor();
                // The original loop is detached from its predecessor so the dispatch if can be
                // placed between them.
                originalPredecessor.clearSuccessors();
                // Both loop entries get begin nodes so they can serve as if successors.
                AbstractBeginNode originalLoopBegin = BeginNode.begin(originalLoop.entryPoint());
                AbstractBeginNode duplicateLoopBegin = BeginNode.begin(duplicateLoop.entryPoint());

                // Opaque placeholder condition; the dispatch is resolved in
                // postprocessDuplicatedLoops.
                LogicNode dispatchCondition = graph.addWithoutUnique(new OpaqueLogicNode(LogicConstantNode.contradiction(graph)));

                // True goes to the original loop and false to the copy. The opaque wrapper keeps
                // the contradiction from being folded before postprocessing removes both the if
                // and the condition.
                IfNode dispatchIf = graph.add(new IfNode(dispatchCondition, originalLoopBegin, duplicateLoopBegin, BranchProbabilityNode.ALWAYS_TAKEN_PROFILE));
                originalPredecessor.setNext(dispatchIf);

                // Floated guards for this loop are gathered in descriptor.floatingGuards, first by
                // the visitor and then by the overflow guard steps.
                LoopDispatchDescriptor descriptor = new LoopDispatchDescriptor(dispatchIf, originalLoop);

                graph.getDebug().dump(DebugContext.DETAILED_LEVEL, graph, "after duplicating %s", originalLoop.loopBegin());

                // walk the loop again to float exceptional checks
                HIRBlock loopStartBlock = loops.getCFG().blockFor(originalLoop.counted().getBody());
                ThrowBytecodeExceptionVisitor visitor = new ThrowBytecodeExceptionVisitor(originalLoop, descriptor.floatingGuards);
                SimulationCFGTraversal.visitDominatorTreeBounded(loops.getCFG(), visitor, loopStartBlock, 0, loops.getCFG().getMaxDominatorDepth());

                /*
                 * Float the overflow check of the counted loop as a guard in front of the other
                 * floated guards.
                 */
                CountedLoopInfo cli = originalLoop.counted();
                // A counter that may overflow gets a guard anchored at the nearest begin above the
                // loop entry, so it is already outside the loop. It therefore always counts as
                // hoisted in postprocessing and, being at index 0, becomes the first if tested in
                // front of the fast loop.
                if (!cli.counterNeverOverflows()) {
                    LogicNode overflowGuardCondition = originalLoop.counted().createOverflowGuardCondition();
                    GuardNode floatingGuard = (GuardNode) graph.addWithoutUnique(new GuardNode(overflowGuardCondition, AbstractBeginNode.prevBegin(originalLoop.entryPoint()), DeoptimizationReason.RuntimeConstraint,
                                    DeoptimizationAction.None, true, null, originalLoopBegin.getNodeSourcePosition()));
                    descriptor.floatingGuards.add(0, new FloatedGuard(floatingGuard, null, null));
                    originalLoop.loopBegin().setOverflowGuard(floatingGuard);
                    graph.getDebug().dump(DebugContext.VERY_DETAILED_LEVEL, graph, "After creating overflow guard %s", floatingGuard);
                }

                // The list is created on the first duplicated loop, so a null result tells
                // runPhase that nothing changed.
                if (loopDispatchIfs == null) {
                    loopDispatchIfs = new ArrayList<>();
                }
                loopDispatchIfs.add(descriptor);
            }
        }
        return loopDispatchIfs;
    }

    /**
     * Turns every exception check inside the loop into a floating guard that duplicates the
     * check's condition while the original if stays in place. Guard movement may later move the
     * guard's anchor out of the loop.
     */
    public static class ThrowBytecodeExceptionVisitor implements ControlFlowGraph.RecursiveVisitor<Object> {
        private final ArrayList<FloatedGuard> floatingGuards;
        private final BitSet loopBlocks;
        private final StructuredGraph graph;

        public ThrowBytecodeExceptionVisitor(Loop loop, ArrayList<FloatedGuard> floatingGuards) {
            this.floatingGuards = floatingGuards;
            // Marks the ids of the original loop's blocks so enter can skip dominated blocks
            // outside the loop.
            loopBlocks = new BitSet(loop.loopsData().getCFG().getBlocks().length);
            for (HIRBlock b : loop.getCFGLoop().getBlocks()) {
                loopBlocks.set(b.getId());
            }
            graph = loop.loopBegin().graph();
        }

        @Override
        public Object enter(HIRBlock b) {
            if (!loopBlocks.get(b.getId())) {
                return null;
            }

            // Only blocks that end in an if can hold an exception check.
            if (!(b.getEndNode() instanceof IfNode)) {
                return null;
            }

            IfNode ifNode = (IfNode) b.getEndNode();
            AbstractBeginNode exceptionBegin = null;
            AbstractBeginNode normalPath = null;
            // The exceptional side is the successor whose first node after the begin is a throw;
            // an if with a throw on neither side is ignored.
            if (ifNode.trueSuccessor().next() instanceof ThrowBytecodeExceptionNode) {
                exceptionBegin = ifNode.trueSuccessor();
                normalPath = ifNode.falseSuccessor();
            } else if (ifNode.falseSuccessor().next() instanceof ThrowBytecodeExceptionNode) {
                exceptionBegin = ifNode.falseSuccessor();
                normalPath = ifNode.trueSuccessor();
            } else {
                return null;
            }

            // The predecessor of the successor begin is the block's ending if itself.
            IfNode exceptionCheck = (IfNode) exceptionBegin.predecessor();

            graph.getDebug().dump(DebugContext.VERY_DETAILED_LEVEL, graph, "before floating %s", exceptionCheck);

            // A throw on the true side makes the guard negated, so it passes when the condition is
            // false: for if (i >= length) throw, the guard passes while i < length.
            boolean isNegated = exceptionBegin == exceptionCheck.trueSuccessor();
            LogicNode condition = exceptionCheck.condition();
            GuardNode floatingGuard = graph.addWithoutUnique(new GuardNode(condition, null, DeoptimizationReason.RuntimeConstraint, DeoptimizationAction.None, isNegated, null,
                            normalPath.getNodeSourcePosition()));
            // Nodes that used the normal successor as their guard now depend on the floating
            // guard, which is then anchored at that same successor; the anchor is set only
            // afterwards.
            normalPath.replaceAtUsages(floatingGuard, InputType.Guard);
            floatingGuard.setAnchor(normalPath);

            graph.getDebug().dump(DebugContext.VERY_DETAILED_LEVEL, graph, "after floating %s as %s", exceptionCheck, floatingGuard);
            // The original if and normal path are kept so postprocessing can remove the split or
            // rewire usages back.
            floatingGuards.add(new FloatedGuard(floatingGuard, exceptionCheck, normalPath));
            return null;
        }

        @Override
        public void exit(HIRBlock b, Object value) {
        }
    }

    /**
     * Resolves each loop dispatch. If enough floated guards were hoisted out of the fast path loop,
     * they become ifs in front of the fast path loop that branch to the slow path loop and the
     * original exception splits are removed. Otherwise the floated guards are removed again and
     * only the slow path loop is kept.
     */
    private static void postprocessDuplicatedLoops(StructuredGraph graph, ArrayList<LoopDispatchDescriptor> loopDispatchIfs) {
        graph.getDebug().log("Postprocess %d loop dispatch ifs", loopDispatchIfs.size());
        for (LoopDispatchDescriptor descriptor : loopDispatchIfs) {
            IfNode dispatchIf = descriptor.dispatchIf;
            LogicNode placeholderCondition = dispatchIf.condition();
            ArrayList<FloatedGuard> guards = descriptor.floatingGuards;

            if (guards.size() == 0) {
                // should not get here
                GraalError.shouldNotReachHere("should only have duplicated this loop if we were going to float guards");
            }

            AbstractBeginNode fastLoopPath = dispatchIf.trueSuccessor();
            AbstractBeginNode slowLoopPath = dispatchIf.falseSuccessor();
            FrameState stateBeforeDispatch = DuplicationUtil.findLastFrameState(dispatchIf);
            GraalError.guarantee(stateBeforeDispatch != null, "We checked for a valid state before building a descriptor, there should still be one");

            // decide whether the fast path loop is kept, based on the fraction of hoisted guards
            Loop fastPathLoop = descriptor.fastPathLoop;

            EconomicSet<GuardNode> hoistedGuards = EconomicSet.create();
            for (FloatedGuard floatedGuard : guards) {
                GuardNode guard = floatedGuard.floatingGuard;
                if (fastPathLoop.isOutsideLoop(guard.getAnchor().asNode())) {
                    hoistedGuards.add(guard);
                }
            }
            // Overflow guards anchored before the loop count as hoisted; with 3 of 4 guards
            // hoisted the fraction is 0.75, which meets the default 0.5, while 1 of 3 gives 0.33,
            // which does not.
            double hoistedFraction = (double) hoistedGuards.size() / guards.size();
            double minimalHoistingFraction = Options.GuardHoistingLoopDuplicationHoistFraction.getValue(graph.getOptions());

            boolean shouldDuplicate = hoistedFraction >= minimalHoistingFraction;
            if (GlobalProfilesOptimizationUtility.shouldPrioritizeForOptimization(graph) && hoistedGuards.size() > 0) {
                // in prioritized code a single hoisted guard is enough
                shouldDuplicate = true;
            }
            graph.getDebug().log(DebugContext.DETAILED_LEVEL, "%s: hoisted %s of %s guards, minimal hoisting fraction %s, should duplicate? %s",
                            dispatchIf, hoistedGuards.size(), guards.size(), minimalHoistingFraction, shouldDuplicate);

            if (shouldDuplicate) {
                // build merge that targets the slow path at the end
                FixedNode fastLoopEntry = fastLoopPath.next();
                fastLoopPath.setNext(null);
                AbstractBeginNode truePath = fastLoopPath;

                // Collects the failing branches of all new ifs and leads them into the slow path
                // loop.
                MergeNode slowPathMerge = graph.add(new MergeNode());
                // delete the guards and replace with new control flow
                // if we were able to hoist them to the front
                ArrayList<IfNode> ifNodes = new ArrayList<>();
                for (FloatedGuard floatedGuard : guards) {
                    GuardNode guard = floatedGuard.floatingGuard;
                    boolean hoisted = hoistedGuards.contains(guard);
                    graph.getDebug().dump(DebugContext.VERY_DETAILED_LEVEL, graph, "before un-floating %s guard %s", hoisted ? "hoisted" : "non-hoisted", guard);

                    // A guard that passes when its condition is false gets a negated condition, so
                    // the true successor is always the passing path and continues toward the fast
                    // loop.
                    if (hoisted) { // turn the guard into an if branching to the slow path loop
                        LogicNode guardCondition = guard.getCondition();
                        if (guard.isNegated()) {
                            guardCondition = graph.addOrUniqueWithInputs(LogicNegationNode.create(guardCondition));
                        }
                        BeginNode trueSuccessor = graph.add(new BeginNode());
                        EndNode falseEnd = graph.add(new EndNode());
                        slowPathMerge.addForwardEnd(falseEnd);
                        AbstractBeginNode falseSuccessor = graph.add(new BeginNode());
                        falseSuccessor.setNext(falseEnd);
                        IfNode newIf = graph.add(new IfNode(guardCondition, trueSuccessor, falseSuccessor, BranchProbabilityNode.FAST_PATH_PROFILE));

                        // The guard's users now hang off the true successor begin, so they stay
                        // below the new check.
                        guard.replaceAtUsagesAndDelete(trueSuccessor);
                        ifNodes.add(newIf);
                        // Each new if goes at the end of the chain: with two hoisted guards the
                        // order is fast path begin, if1, begin, if2, begin, loop entry, with both
                        // false branches ending in the merge.
                        truePath.setNext(newIf);
                        truePath = trueSuccessor;

                        graph.getDebug().dump(DebugContext.VERY_DETAILED_LEVEL, graph, "after un-floating guard %s cond %s with new if %s", guard, guardCondition, newIf);
                        // The hoisted check sends failing inputs to the slow loop, so the original
                        // exception split in the fast loop is removed, keeping its normal side.
                        // Overflow guards have no original if.
                        if (floatedGuard.originalIf != null) {
                            graph.removeSplitPropagate(floatedGuard.originalIf, floatedGuard.nonExceptionalPath);
                            graph.getDebug().dump(DebugContext.VERY_DETAILED_LEVEL, graph, "after removing original exception split %s, keeping %s", floatedGuard.originalIf, floatedGuard.nonExceptionalPath);
                        }
                    } else { // delete floating but not hoisted guard
                        // A guard that was not hoisted is removed and its users return to the
                        // normal successor, and the original exception if keeps checking inside
                        // the fast loop.
                        AbstractBeginNode nonExceptionalSuccessor = floatedGuard.nonExceptionalPath;
                        guard.replaceAtUsagesAndDelete(nonExceptionalSuccessor);
                        graph.getDebug().dump(DebugContext.VERY_DETAILED_LEVEL, graph, "after deleting guard %s and rewiring back to %s", guard, nonExceptionalSuccessor);
                    }
                }

                truePath.setNext(fastLoopEntry);
                // The slow path begin is taken off the dispatch if so it can follow the merge
                // instead; the split removal below would otherwise delete it.
                dispatchIf.setFalseSuccessor(null);
                slowPathMerge.setNext(slowLoopPath);

                // get rid of dispatch if and rewire to fast path
                graph.removeSplitPropagate(dispatchIf, dispatchIf.trueSuccessor());
                // A merge with a single forward end may be removed; one that survives needs the
                // frame state from before the dispatch.
                MergeNode.removeMergeIfDegenerated(slowPathMerge);
                if (slowPathMerge.isAlive()) {
                    slowPathMerge.setStateAfter(stateBeforeDispatch);
                }
            } else {
                // the fast path loop is dropped, so remove its floated guards
                for (FloatedGuard floatedGuard : guards) {
                    GuardNode guard = floatedGuard.floatingGuard;
                    // Users move to the guard's anchor, which may be the anchor chosen by guard
                    // movement; the fast loop is deleted anyway by the split removal below.
                    guard.replaceAtUsagesAndDelete(guard.getAnchor().asNode());
                }

                // get rid of dispatch and rewire to slow path
                graph.removeSplitPropagate(dispatchIf, dispatchIf.falseSuccessor());
            }

            // remove the placeholder dispatch condition
            placeholderCondition.safeDelete();
        }
    }

    /**
     * Pairs a floating guard with the exception split it came from, so postprocessing can either
     * remove that split or rewire the guard's users back to it.
     */
    private static class FloatedGuard {
        final GuardNode floatingGuard;

        /*
         * These fields are `null` for overflow guards.
         */
        final IfNode originalIf;
        /**
         * Normal successor of the original if; it was the guard's first anchor and takes over the
         * guard's users when the guard is not hoisted.
         */
        final AbstractBeginNode nonExceptionalPath;

        FloatedGuard(GuardNode floatingGuard, IfNode originalIf, AbstractBeginNode nonExceptionalPath) {
            this.floatingGuard = floatingGuard;
            this.originalIf = originalIf;
            this.nonExceptionalPath = nonExceptionalPath;
        }
    }

    /**
     * Per-loop state shared by duplication, the overflow guard materializer and postprocessing;
     * the order of floatingGuards is the order in which the hoisted ifs are later tested.
     */
    private static class LoopDispatchDescriptor {
        final IfNode dispatchIf;
        final Loop fastPathLoop;
        final ArrayList<FloatedGuard> floatingGuards;

        LoopDispatchDescriptor(IfNode dispatchIf, Loop fastPathLoop) {
            this.dispatchIf = dispatchIf;
            this.fastPathLoop = fastPathLoop;
            floatingGuards = new ArrayList<>();
        }

        /**
         * New overflow guards go to the front of the list, but behind the loop's own overflow
         * guard if that guard is first: with [loopGuard, g1], adding g2 gives [loopGuard, g2, g1].
         * Later insertions land ahead of earlier ones.
         */
        void addLeadingOverflowGuard(GuardNode newFloatingGuard) {
            GuardNode loopOverflowGuard = fastPathLoop.counted().getOverFlowGuard() instanceof GuardNode ? (GuardNode) fastPathLoop.counted().getOverFlowGuard() : null;
            int insertIndex = (!floatingGuards.isEmpty() && floatingGuards.get(0).floatingGuard == loopOverflowGuard) ? 1 : 0;
            floatingGuards.add(insertIndex, new FloatedGuard(newFloatingGuard, null, null));
        }
    }

    /**
     * Creates overflow guards for hoisting candidate guards in front of the fast path loop and
     * records them in the dispatch descriptor of that loop.
     */
    private static final class LoopDuplicationOverflowGuardMaterializer implements SpeculativeGuardMovementPhase.OverflowConditionGuardMaterializer {
        /**
         * Built once from the descriptors before guard movement runs, so it knows only the guards
         * floated by duplication and not the overflow guards created later.
         */
        private final EconomicMap<GuardNode, LoopDispatchDescriptor> loopDispatchDescriptorByHoistingCandidateGuard;

        LoopDuplicationOverflowGuardMaterializer(ArrayList<LoopDispatchDescriptor> loopDispatchIfs) {
            loopDispatchDescriptorByHoistingCandidateGuard = EconomicMap.create();
            for (LoopDispatchDescriptor descriptor : loopDispatchIfs) {
                for (FloatedGuard floatedGuard : descriptor.floatingGuards) {
                    loopDispatchDescriptorByHoistingCandidateGuard.put(floatedGuard.floatingGuard, descriptor);
                }
            }
        }

        @Override
        public GuardNode materializeOverflowGuard(GuardNode hoistingCandidateGuard, LogicNode overflowCondition) {
            // Every hoisting candidate passed in must be one of the floated guards; any other
            // guard fails the guarantee.
            LoopDispatchDescriptor descriptor = loopDispatchDescriptorByHoistingCandidateGuard.get(hoistingCandidateGuard);
            GraalError.guarantee(descriptor != null, "Expected loop dispatch descriptor for %s", hoistingCandidateGuard);
            StructuredGraph graph = hoistingCandidateGuard.graph();
            // Anchored at the nearest begin above the fast loop entry and negated, like the loop
            // overflow guard, so it counts as hoisted and is turned into an if in front of the
            // loop.
            GuardNode overflowGuard = (GuardNode) graph.addWithoutUnique(new GuardNode(overflowCondition, AbstractBeginNode.prevBegin(descriptor.fastPathLoop.entryPoint()),
                            DeoptimizationReason.RuntimeConstraint, DeoptimizationAction.None, true, null, hoistingCandidateGuard.getNoDeoptSuccessorPosition()));

            /*
             * Recorded in the descriptor so that it is handled together with the other floated
             * guards of the fast path loop.
             */
            descriptor.addLeadingOverflowGuard(overflowGuard);

            graph.getDebug().dump(DebugContext.VERY_DETAILED_LEVEL, graph, "after creating extremum overflow guard %s for %s", overflowGuard, hoistingCandidateGuard);
            // Returned to speculative guard movement, which uses it to protect the hoisting of the
            // candidate guard.
            return overflowGuard;
        }
    }
}
