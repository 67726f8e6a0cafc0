/*
 * Turns the results of interprocedural partial escape analysis into priority boosts for call-tree
 * nodes whose inlining could keep an allocation virtual. analyzeGraph runs the analysis over a
 * call tree's root graph, and analyzeCallSite reanalyzes inside an existing inline context unless
 * the call site is the root. resumeDeferredAnalysis drops a node's call-site entry and then
 * chooses one of those two paths. propagateBoosts walks the tree and sums frequency-weighted
 * escapes of each allocation into a weight clamped to [0, 1]. It then writes the derived boost as
 * the probability of each call node on the escape path. cutoffWeight and virtualEscapeBoost
 * separately score a CutoffNode by how many value sources escape through it.
 */
package com.oracle.svm.enterprise.hosted.phases.priorityinline;

import com.oracle.graal.phases.preciseinline.priorityinline.CallTree;
import com.oracle.graal.phases.preciseinline.priorityinline.nodes.CallNode;
import com.oracle.graal.phases.preciseinline.priorityinline.nodes.CutoffNode;
import com.oracle.graal.phases.preciseinline.priorityinline.nodes.ExpandedNode;
import com.oracle.svm.enterprise.hosted.phases.priorityinline.SubstratePriorityInliningPhase.PriorityInliningOptions;

import java.util.HashSet;
import java.util.Set;

import jdk.graal.compiler.nodes.Invoke;
import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.nodes.spi.CoreProviders;
import jdk.graal.compiler.nodes.spi.VirtualizableAllocation;
import jdk.graal.compiler.options.OptionValues;

import org.graalvm.collections.EconomicMap;
import org.graalvm.collections.EconomicSet;

public class MaterializationBoosts {
	/**
	 * FULL_WEIGHT and UNIT_WEIGHT are both 1, so in cutoffWeight argument and non-argument sources
	 * count the same.
	 */
	private static final double FULL_WEIGHT = 1;
	private static final double UNIT_WEIGHT = 1;
	private static final double HALF_WEIGHT = 0.5;
	/**
	 * Multiplies a cutoff's relative frequency in materializationWeight.
	 */
	private static final int DEFAULT_BOOST_DEPTH = 3;

	/* Compute the Partial Escape States of all Allocations in the Method */
	static InterproceduralPartialEscapeAnalysisPhase.InvocationState analyzeGraph(CallTree context, CoreProviders coreProviders) {
		// The analysis always starts from the graph of the tree's root node, whatever node
		// triggered it, and returns the state of the resulting root inline context.
		StructuredGraph graph = context.getRoot().getGraph();

		InterproceduralPartialEscapeAnalysisPhase phase = new InterproceduralPartialEscapeAnalysisPhase(context.getCanonicalizer(), graph.getOptions());
		InterproceduralPartialEscapeAnalysisPhase.InlineContext invocationContext = phase.analyze(context, graph, coreProviders);
		return invocationContext.getPhaseState();
	}

	/* Retrieve the Partial Escape States of all Allocations in a Call Site Method */
	static InterproceduralPartialEscapeAnalysisPhase.InvocationState analyzeCallSite(CallNode callSite,
																					 InterproceduralPartialEscapeAnalysisPhase.InlineContext ctx, CoreProviders substrateProviders) {
		// A root call site has no enclosing inline context to resume, so it falls back to a full
		// analysis of its call tree.
		CallTree callSiteGraphContext = callSite.getCallTree();
		if (callSite.isRoot()) {
			return analyzeGraph(callSiteGraphContext, substrateProviders);
		}

		OptionValues options = ctx.getGraph().getOptions();
		// Reuses the canonicalizer of the given context and the options of its graph, so the
		// reanalysis runs under the same settings as the first pass.
		InterproceduralPartialEscapeAnalysisPhase phase = new InterproceduralPartialEscapeAnalysisPhase(ctx.canonicalizer, options);
		InterproceduralPartialEscapeAnalysisPhase.InlineContext nCtx = phase.reanalyze(ctx, substrateProviders);
		return nCtx.getPhaseState();
	}

	static InterproceduralPartialEscapeAnalysisPhase.InvocationState resumeDeferredAnalysis(CallNode callSite, CallNode node, CoreProviders coreProviders, InterproceduralPartialEscapeAnalysisPhase.InvocationState substrateInvocationState) {
        /* Resume context */
		InterproceduralPartialEscapeAnalysisPhase.InlineContext ctx = substrateInvocationState.getContextByNode().get(callSite.getParent());
		// The node's call-site entry is dropped before reanalysis, so cutoffWeight treats that
		// node as having no recorded escapes (weight 1) until an analysis records it again.
		substrateInvocationState.getCallSites().removeKey(node);
		// With a non-root parent context, the parent's cached state is forgotten and only that
		// context is reanalyzed; a missing or root context forces a whole-graph analysis.
		if (ctx != null && !ctx.isRoot()) {
			substrateInvocationState.forgetNode(callSite.getParent());
			/* Reanalyze in the context of the parent */
			return analyzeCallSite(callSite.getParent(), ctx, coreProviders);
		} else {
			/* Otherwise analyze the whole graph again */
			return analyzeGraph(callSite.getCallTree(), coreProviders);
		}
	}

	/**
	 * Update the boost values for {@link VirtualizableAllocation}s that are not virtualized
	 * in their containing method.
	 *
	 * @param graphContext {@link CallTree} for a method
	 * @param state        {@link InterproceduralPartialEscapeAnalysisPhase.InvocationState} analyzed for the method
	 */
	static void propagateBoosts(CallTree graphContext, InterproceduralPartialEscapeAnalysisPhase.InvocationState state) {
		// Boosts are written as probabilities into the PriorityInlineInfo attached to the same
		// call tree.
		PriorityInlineInfo info = PriorityInlineInfo.from(graphContext);
		graphContext.getRoot().forEachNode(nonVirtualizedNode -> {
			// Nodes with no recorded allocation set contribute nothing and are skipped.
			if (state.getAllocationSetsByNode().get(nonVirtualizedNode) == null) {
				return;
			}

			for (VirtualizableAllocation alloc : state.getAllocationSetsByNode().get(nonVirtualizedNode)) {
				InterproceduralPartialEscapeAnalysisPhase.InlineContext context = state.getContextByNode().get(nonVirtualizedNode);
				// Collects every call node that computeEscapeWeight finds on this allocation's
				// escape path; these are the nodes that get boosted below.
				Set<CallNode> seen = new HashSet<>();
				double weight = computeEscapeWeight(nonVirtualizedNode, alloc, state, seen);
				double combinedWeight = 0;
				// Only a non-root node has a caller. If the object passed to its invoke is this
				// same allocation, the node joins the boosted set and the escapes in the parent
				// are added, scaled by the invoke's frequency. Example: a parent weight of 0.6 at
				// invoke frequency 2 adds 0.3.
				if (!nonVirtualizedNode.isRoot()) {
					InterproceduralPartialEscapeAnalysisPhase.VirtualState2 callState = context.getCallState(context.callTarget.invoke());
					/* Weight of Allocation as a Call Argument */
					if ((callState != null) && callState.virtualObject != null && state.getAllocationsByVirtualObject().get(callState.virtualObject) == alloc) {
						seen.add(nonVirtualizedNode);
						combinedWeight = computeEscapeWeight(nonVirtualizedNode.getParent(), alloc, state, seen);
					}
					// combinedWeight is still 0 when the allocation is not the call argument, so
					// the clamp leaves it 0.
					combinedWeight = Math.max(0, Math.min(1, combinedWeight / context.getInvokeNode().getFrequency()));
				}
				// Total weight is kept in [0, 1]; for example, an own weight of 0.5 plus 0.3 from
				// the caller gives 0.8.
				weight = Math.max(0, Math.min(1, weight + combinedWeight));
				if (PriorityInliningOptions.TrackIPEAStatistics.getValue(graphContext.getOptions()).isEnabled()) {
					SubstratePriorityInliningPhase.ipeaStatistics.record(graphContext, alloc, seen.size(), weight, materializationBoost(weight));
				}
				for (CallNode ConcreteAllocationMaterialization : seen) {
					// The boost is floored at 1, so it can raise a node's probability but never
					// set it below 1.
					info.setProbability(ConcreteAllocationMaterialization, Math.max(1, materializationBoost(weight)));
				}
			}
		});
	}

	/**
	 * Sums the frequencies of the places where alloc escapes in node, with the total capped at 1.
	 * An invoke that maps to an expanded callee adds that callee to seen and counts its own escape
	 * weight, scaled by frequency. A cutoff callee counts materializationWeight, and any other
	 * escape counts its full frequency. Example: a plain escape at 0.5 plus an expanded callee at
	 * 0.4 whose own weight is 0.5 gives 0.5 + 0.2 = 0.7.
	 */
	private static double computeEscapeWeight(CallNode node, VirtualizableAllocation alloc, InterproceduralPartialEscapeAnalysisPhase.InvocationState substrateState, Set<CallNode> seen) {
		double escapeWeight = 0;
		EconomicMap<VirtualizableAllocation, EconomicSet<InterproceduralPartialEscapeAnalysisPhase.InvocationState.WeightedNode>> allocationWeights = substrateState.getAllocationsByNode().get(node);
		// An unknown node or an allocation with no recorded escapes has weight 0.
		if (allocationWeights == null) {
			return 0;
		}
		EconomicSet<InterproceduralPartialEscapeAnalysisPhase.InvocationState.WeightedNode> nodeWeights = allocationWeights.get(alloc);
		if (nodeWeights == null) {
			return 0;
		}
		for (InterproceduralPartialEscapeAnalysisPhase.InvocationState.WeightedNode weightedNode : nodeWeights) {
			if (weightedNode.node instanceof Invoke) {
				CallNode cn = substrateState.mapInvoke((Invoke) weightedNode.node, node);
				if (cn instanceof ExpandedNode) {
					seen.add(cn);
					escapeWeight += weightedNode.frequency * computeEscapeWeight(cn, alloc, substrateState, seen);
				} else if (cn instanceof CutoffNode) {
					escapeWeight += weightedNode.frequency * materializationWeight((CutoffNode) cn);
				} else {
					escapeWeight += weightedNode.frequency;
				}
			} else {
				escapeWeight += weightedNode.frequency;
			}
		}
		return Math.min(1.0, escapeWeight);
	}

	private static double materializationWeight(CutoffNode cutoffNode) {
		// A mix of a fixed part w (the option) and a frequency part: (1 - w) * 3 *
		// relativeFrequency + w. Example: with w = 0.5 and relative frequency 0.2, this gives 0.5
		// * 3 * 0.2 + 0.5 = 0.8.
		return ((1 - PriorityInliningOptions.IPEACutoffMaterializationWeight.getValue()) * DEFAULT_BOOST_DEPTH * cutoffNode.getRelativeFrequency() + PriorityInliningOptions.IPEACutoffMaterializationWeight.getValue());
	}

	/* Compute a Boost value for Nodes resulting in an Escape of an {@link VirtualizableAllocation} */
	private static double materializationBoost(double weight) {
		// With constant C this equals C^(1 - weight), falling from C at weight 0 to 1 at weight 1.
		// Example: C = 4 and weight 0.5 give 4 / 2 = 2. Out-of-range weights take the end values.
		if (weight <= 0) {
			return PriorityInliningOptions.IPEAMaterializationBoostConstant.getValue();
		} else if (weight >= 1) {
			return UNIT_WEIGHT;
		} else {
			return PriorityInliningOptions.IPEAMaterializationBoostConstant.getValue() / Math.pow(PriorityInliningOptions.IPEAMaterializationBoostConstant.getValue(), weight);
		}
	}

	/* Determine how many Virtual Escapes are exposed by a {@link CutoffNode} */
	static double cutoffWeight(CutoffNode cutoffNode, InterproceduralPartialEscapeAnalysisPhase.InvocationState substrateState) {
		// A missing analysis state, or a cutoff with no recorded value sources, gets the neutral
		// weight 1.
		if (substrateState == null || substrateState.getCallSites().get(cutoffNode) == null) {
			return UNIT_WEIGHT;
		}

		double weight = 0;

		// Every value source adds 1, so the weight equals the number of sources that escape
		// through this cutoff.
		for (InterproceduralPartialEscapeAnalysisPhase.InvocationState.ValueSource valueSource : substrateState.getCallSites().get(cutoffNode)) {
			if (valueSource.isArgument()) {
				weight += FULL_WEIGHT;
			} else {
				weight += UNIT_WEIGHT;
			}
		}
		double boost = virtualEscapeBoost(weight);
		return boost;
	}

	static double virtualEscapeBoost(double weight) {
		// A weight below 1 means nothing escapes, so the result is neutral. Otherwise the result
		// is sqrt(weight - 1) plus the single-escape option. One source yields just the option's
		// value, and five yield 2 plus it.
		if (weight < UNIT_WEIGHT) {
			return UNIT_WEIGHT;
		}
		return Math.pow(weight - UNIT_WEIGHT, HALF_WEIGHT) + PriorityInliningOptions.IPEAVirtualEscapeBoostSingle.getValue();
	}
}
