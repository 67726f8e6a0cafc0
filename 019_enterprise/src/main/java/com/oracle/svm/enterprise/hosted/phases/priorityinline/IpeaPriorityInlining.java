/*
 * Uses interprocedural partial escape analysis (IPEA) over an inlining call tree to steer priority
 * inlining. runIpea analyzes the root graph from scratch. analyzeCallee and analyzeRemovedCallee
 * reuse saved per-node states when part of the tree changes, and fall back to a full run when that
 * state is missing or stale. applyMaterializationWeights turns the analysis result into weights
 * that boost call sites whose inlining would avoid materializing a virtual allocation. escapeBoost
 * rates cutoff nodes by how many virtual escapes were recorded for them.
 */
package com.oracle.svm.enterprise.hosted.phases.priorityinline;

import com.oracle.graal.phases.preciseinline.priorityinline.InliningContext;
import com.oracle.graal.phases.preciseinline.priorityinline.nodes.CallTreeNode;
import com.oracle.graal.phases.preciseinline.priorityinline.nodes.CutoffNode;
import com.oracle.graal.phases.preciseinline.priorityinline.nodes.ExpandedNode;

import java.util.HashSet;
import java.util.Set;

import org.graalvm.collections.EconomicMap;
import org.graalvm.collections.EconomicSet;
import jdk.graal.compiler.nodes.FixedNode;
import jdk.graal.compiler.nodes.Invoke;
import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.nodes.spi.CoreProviders;
import jdk.graal.compiler.nodes.spi.VirtualizableAllocation;
import jdk.graal.compiler.options.OptionValues;

public class IpeaPriorityInlining {
    private static final double UNIT_WEIGHT = 1.0;
    private static final double UNIT_BOOST = 1.0;
    private static final double HALF_WEIGHT = 0.5;
    /**
     * Multiplier in materializationWeight for call sites that end at a cutoff node.
     */
    private static final int MAX_ITERATIONS = 3;

    static InterproceduralPartialEscapeAnalysisPhase.Result runIpea(InliningContext inliningContext, CoreProviders context) {
        // The analysis always covers the root graph of the whole context, whichever node triggered
        // it.
        StructuredGraph graph = inliningContext.getRoot().getGraph();
        InterproceduralPartialEscapeAnalysisPhase.Result result = new InterproceduralPartialEscapeAnalysisPhase(
                        inliningContext.getConfig(), graph.getOptions()).analyzeGraph(inliningContext, graph, context).getResult();

        return result;
    }

    static InterproceduralPartialEscapeAnalysisPhase.Result analyzeCallee(CallTreeNode node,
                    InterproceduralPartialEscapeAnalysisPhase.NodeState state, CoreProviders context) {
        InliningContext inliningContext = node.getContext();
        // The root has no parent state to restart from, so it gets a full run.
        if (node.isRoot()) {
            return runIpea(inliningContext, context);
        }
        OptionValues options = state.getGraph().getOptions();
        return new InterproceduralPartialEscapeAnalysisPhase(state.config, options).analyzeState(state, context).getResult();
    }

    static InterproceduralPartialEscapeAnalysisPhase.Result analyzeRemovedCallee(CallTreeNode rootNode, CallTreeNode removedNode,
                    CoreProviders context, InterproceduralPartialEscapeAnalysisPhase.Result analysis) {
        // The parent's state is the one that matters, because the removed node's call site lies in
        // the parent's graph.
        InterproceduralPartialEscapeAnalysisPhase.NodeState removedState = analysis.getNodeStates().get(removedNode.getParent());

        // Escapes recorded against the removed node are dropped first, on both the full-run path
        // and the partial path, so they no longer boost it.
        analysis.getVirtualEscapes().removeKey(removedNode);
        if (removedState == null || removedState.isStale()) {
            return runIpea(rootNode.getContext(), context);
        }

        // Only the parent's part of the tree is redone: its entry is invalidated, then analysis
        // restarts from its saved state.
        analysis.invalidate(removedNode.getParent());
        return analyzeCallee(removedNode.getParent(), removedState, context);
    }

    static void applyMaterializationWeights(InliningContext inliningContext, InterproceduralPartialEscapeAnalysisPhase.Result analysis) {
        InlineWeights inlineWeights = InlineWeights.forContext(inliningContext);

        inliningContext.getRoot().forEachNode(inner -> {
            // Only nodes with recorded allocations contribute, and each allocation is weighed on
            // its own.
            if (analysis.getAllocations().get(inner) == null) {
                return;
            }

            for (VirtualizableAllocation allocation : analysis.getAllocations().get(inner)) {
                InterproceduralPartialEscapeAnalysisPhase.NodeState innerState = analysis.getNodeStates().get(inner);
                double rootWeight = 0.0;
                Set<CallTreeNode> removedCallSites = new HashSet<>();

                // Cost of materializing the allocation inside the graph of inner. The recursion
                // also adds each expanded callee it passes through to removedCallSites.
                double innerWeight = materializationCost(inner, allocation, analysis, removedCallSites);

                if (!inner.isRoot()) {
                    InterproceduralPartialEscapeAnalysisPhase.CallSiteState callSite = innerState.getCallSiteState(innerState.callTarget.invoke());
                    // Applies only when the virtual object at inner's call site is this very
                    // allocation, so inlining inner could also spare materializations in its
                    // parent. In that case inner joins removedCallSites and the parent's cost is
                    // measured.
                    if (callSite != null && callSite.virtualObject != null && analysis.getAllocationsByObject().get(callSite.virtualObject) == allocation) {
                        removedCallSites.add(inner);
                        rootWeight = materializationCost(inner.getParent(), allocation, analysis, removedCallSites);
                    }

                    // The parent's cost is divided by the node's frequency and clamped to [0,1].
                    // For example, a cost of 0.3 at frequency 0.5 gives 0.6, while at frequency
                    // 0.2 it gives 1.5, which is clamped to 1. If the branch above was skipped,
                    // rootWeight stays 0.
                    rootWeight = Math.max(0, Math.min(1, rootWeight / innerState.getNode().getFrequency()));
                }

                // Example: an innerWeight of 0.7 plus a rootWeight of 0.6 is clamped to 1.
                double totalWeight = Math.max(0, Math.min(1, innerWeight + rootWeight));

                if (SubstratePriorityInliningPhase.Options.TrackIPEAStatistics.getValue(inliningContext.getOptions()).isEnabled()) {
                    SubstratePriorityInliningPhase.STATISTICS.recordMaterialization(inliningContext, allocation, removedCallSites.size(), totalWeight, materializationBoost(totalWeight));
                }

                // Every collected call site gets the same weight, never less than UNIT_BOOST.
                for (CallTreeNode node : removedCallSites) {
                    inlineWeights.setWeight(node, Math.max(UNIT_BOOST, materializationBoost(totalWeight)));
                }
            }
        });
    }

    /**
     * Sums the weights of the allocation's materializations recorded for root, following invokes
     * into callees. Example: a plain action weighing 0.5 plus an action weighing 0.4 at an
     * expanded callee whose own cost is 0.5 give 0.5 + 0.4 × 0.5 = 0.7. The result is capped at 1
     * but has no floor.
     */
    private static double materializationCost(CallTreeNode root, VirtualizableAllocation allocation, InterproceduralPartialEscapeAnalysisPhase.Result analysis,
                    Set<CallTreeNode> removedCallSites) {
        EconomicMap<VirtualizableAllocation, EconomicSet<InterproceduralPartialEscapeAnalysisPhase.Result.Materialization>> rootMap = analysis.getMaterializations().get(root);
        // If nothing is recorded for this node or this allocation, the cost is zero.
        if (rootMap == null) {
            return 0.0;
        }

        EconomicSet<InterproceduralPartialEscapeAnalysisPhase.Result.Materialization> actions = rootMap.get(allocation);
        if (actions == null) {
            return 0.0;
        }

        double weight = 0.0;

        for (InterproceduralPartialEscapeAnalysisPhase.Result.Materialization item : actions) {
            FixedNode node = item.node;
            if (node instanceof Invoke) {
                CallTreeNode callee = analysis.getCallee((Invoke) node, root);

                // An expanded callee is part of the call tree, so its own materializations are
                // weighed recursively and it is marked as a call site to boost.
                if (callee instanceof ExpandedNode) {
                    removedCallSites.add(callee);
                    weight += item.weight * materializationCost(callee, allocation, analysis, removedCallSites);
                } else if (callee instanceof CutoffNode) {
                    // A cutoff callee has no expanded graph, so its cost is estimated from its
                    // scale instead.
                    weight += item.weight * materializationWeight((CutoffNode) callee);
                } else {
                    // Any other callee, including none, counts the action at its full weight.
                    weight += item.weight;
                }
            } else {
                weight += item.weight;
            }
        }

        return Math.min(1, weight);
    }

    /**
     * With w as IPEACutoffMaterializationWeight, the weight is (1 − w) × 3 × scale + w. For
     * example, w = 0.2 and scale 0.1 give 0.8 × 0.3 + 0.2 = 0.44. There is no cap here; the caller
     * caps the sum.
     */
    private static double materializationWeight(CutoffNode callee) {
        return ((UNIT_WEIGHT - SubstratePriorityInliningPhase.Options.IPEACutoffMaterializationWeight.getValue()) * MAX_ITERATIONS * callee.getScale())
                        + SubstratePriorityInliningPhase.Options.IPEACutoffMaterializationWeight.getValue();
    }

    /**
     * With C as IPEAMaterializationBoostConstant, the boost is C^(1 − totalWeight): C at or below
     * 0 and 1 at or above 1. For example, C = 4 and totalWeight 0.5 give 4 / 2 = 2.
     */
    private static double materializationBoost(double totalWeight) {
        if (totalWeight <= 0) {
            return SubstratePriorityInliningPhase.Options.IPEAMaterializationBoostConstant.getValue();
        } else if (totalWeight >= 1) {
            return 1.0;
        } else {
            return SubstratePriorityInliningPhase.Options.IPEAMaterializationBoostConstant.getValue()
                            / Math.pow(SubstratePriorityInliningPhase.Options.IPEAMaterializationBoostConstant.getValue(), totalWeight);
        }
    }

    static double escapeBoost(CutoffNode node, InterproceduralPartialEscapeAnalysisPhase.Result analysis) {
        // With no analysis, or no recorded escapes for this cutoff node, the boost is the neutral
        // UNIT_BOOST.
        if (analysis == null || analysis.getVirtualEscapes().get(node) == null) {
            return UNIT_BOOST;
        }

        double totalWeight = 0.0;

        for (InterproceduralPartialEscapeAnalysisPhase.Result.VirtualEscape boost : analysis.getVirtualEscapes().get(node)) {
            // Each recorded escape adds 1.0, so totalWeight ends up as the number of escapes.
            double mult = boost.isDirect() ? 1.0 : 1.0;
            totalWeight += mult;
        }

        return singleEscapeBoost(totalWeight);
    }

    /**
     * Fewer than one escape gives UNIT_BOOST. Otherwise the boost is sqrt(count − 1) plus
     * IPEAVirtualEscapeBoostSingle, so one escape gets exactly that option's value and five
     * escapes get 2 more.
     */
    static double singleEscapeBoost(double count) {
        if (count < 1.0) {
            return UNIT_BOOST;
        } else {
            return Math.pow(count - 1, HALF_WEIGHT) + SubstratePriorityInliningPhase.Options.IPEAVirtualEscapeBoostSingle.getValue();
        }
    }
}
