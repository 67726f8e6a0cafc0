/*
 * Applies collected PGO profiles to a graph. Lookup keys are the node's source-position frames
 * followed by this phase's context path. Each indirect call target gets a type profile and each
 * control split gets branch counters under such a key; computeBranchProbabilities turns the
 * counters into per-successor-bci probabilities. Loop frequencies are recomputed last so they
 * reflect the new branch probabilities. The context path comes from resolveContexts and is trimmed
 * by a sketch when one is given.
 */
package com.oracle.svm.enterprise.hosted.phases;

import com.oracle.graal.enterprise.controlflow.ControlSplitIndexer;
import com.oracle.graal.enterprise.profiling.dump.InstrumentationSupport;
import com.oracle.svm.enterprise.hosted.MethodKey;
import com.oracle.svm.enterprise.hosted.aotprofiling.PgoProfileAggregator;
import com.oracle.svm.enterprise.hosted.aotprofiling.ProfileMapper;
import com.oracle.svm.enterprise.hosted.hotcompile.HostedSketch;
import com.oracle.svm.hosted.meta.HostedMethod;
import com.oracle.svm.hosted.meta.HostedUniverse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.graph.NodeSourcePosition;
import jdk.graal.compiler.java.ComputeLoopFrequenciesClosure;
import jdk.graal.compiler.nodes.AbstractBeginNode;
import jdk.graal.compiler.nodes.ControlSplitNode;
import jdk.graal.compiler.nodes.ProfileData;
import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.nodes.java.MethodCallTargetNode;
import jdk.graal.compiler.phases.BasePhase;
import jdk.graal.compiler.phases.tiers.HighTierContext;

public class ProfileApplyPhase extends BasePhase<HighTierContext> {

    /**
     * Aggregator singleton fetched once per phase instance; it answers every profile lookup.
     */
    private PgoProfileAggregator profiling = PgoProfileAggregator.instance();
    /**
     * Tail of every lookup key, appended after the node's own position frames.
     */
    private List<MethodKey> contexts;
    private HostedUniverse universe;

    public ProfileApplyPhase(List<MethodKey> contexts, HostedUniverse universe, HostedSketch sketch) {
        this.contexts = resolveContexts(contexts, sketch);
        this.universe = universe;
    }

    @Override
    protected void run(StructuredGraph graph, HighTierContext context) {
        // Only indirect invokes receive a type profile; direct call targets are left unchanged.
        graph.getNodes(MethodCallTargetNode.TYPE).filter(node -> node.invokeKind().isIndirect()).forEach(this::applyCallProfile);

        Iterator<?> splitGroups = ControlSplitIndexer.groupControlSplits(graph).getValues().iterator();
        while (splitGroups.hasNext()) {
            // Every split in every group is handled the same way; the grouping only affects the
            // order of processing.
            for (ControlSplitNode node : (List<ControlSplitNode>) splitGroups.next()) {
                applyBranchProfile(node);
            }
        }

        // Must follow the branch updates, because loop frequencies are derived from the branch
        // probabilities just set.
        ComputeLoopFrequenciesClosure.compute(graph);
    }

    private void applyCallProfile(MethodCallTargetNode call) {
        List<MethodKey> stampedContexts = withPositionContext(call.getNodeSourcePosition(), contexts);
        Optional profile = profiling.getTypeProfileForPath(stampedContexts);
        if (profile.isPresent()) {
            // The found profile is mapped onto the call's existing profile through ProfileMapper
            // using the hosted universe; with no profile the call keeps what it had.
            call.setJavaTypeProfile(ProfileMapper.mapProfile(call.getProfile(), profile, universe));
        }
    }

    private void applyBranchProfile(ControlSplitNode branch) {
        List<MethodKey> stampedContexts = withPositionContext(branch.getNodeSourcePosition(), contexts);
        Optional<long[]> counters = profiling.findBranchCounts(stampedContexts);
        // Without counters for this key the branch keeps its current probabilities.
        counters.ifPresent(ls -> applyBranchProbabilities(counters.get(), branch));
    }

    private static void applyBranchProbabilities(long[] counters, ControlSplitNode branch) {
        // Dead successors are dropped so that no probability is set on a removed branch.
        List<Node> successors = branch.successors().snapshot().stream().filter(Node::isAlive).collect(Collectors.toList());
        Optional<Map<Integer, Double>> binnedProbabilities = computeBranchProbabilities(counters);
        if (!binnedProbabilities.isPresent()) {
            return;
        }

        // Only successors whose bci has a binned probability are updated; the rest keep their old
        // probability.
        filterByBci(successors, binnedProbabilities.get()).forEach(successor -> branch.setProbability((AbstractBeginNode) successor,
                        ProfileData.BranchProbabilityData.profiled(binnedProbabilities.get().get(successor.getNodeSourcePosition().getBCI()))));
    }

    /**
     * Worked case: bcis {10, 20, 30}, mappings {0, 0, 1}, probabilities {0.2, 0.3, 0.5} give bins
     * {0: 0.5, 1: 0.5}. Each valid bci then takes its bin's total, giving {10: 0.5, 20: 0.5, 30:
     * 0.5}; bcis failing validBci are skipped. The result is empty when distributeProbabilities
     * yields nothing.
     */
    static Optional<Map<Integer, Double>> computeBranchProbabilities(long[] counters) {
        int[] bcis = InstrumentationSupport.ConditionalProfilingPoint.bcis(counters);
        int[] mappings = InstrumentationSupport.ConditionalProfilingPoint.mappings(counters);
        Optional<double[]> probabilities = InstrumentationSupport.ConditionalProfilingPoint.distributeProbabilities(counters);
        if (!probabilities.isPresent()) {
            return Optional.empty();
        }
        Map<Integer, Double> binnedProbabilities = new HashMap<>();
        for (int i = 0; i < mappings.length; i++) {
            if (binnedProbabilities.containsKey(mappings[i])) {
                binnedProbabilities.put(mappings[i], binnedProbabilities.get(mappings[i]) + probabilities.get()[i]);
            } else {
                binnedProbabilities.put(mappings[i], probabilities.get()[i]);
            }
        }
        Map<Integer, Double> out = new HashMap<>();
        for (int i = 0; i < bcis.length; i++) {
            if (InstrumentationSupport.ConditionalProfilingPoint.validBci(bcis[i])) {
                out.put(bcis[i], binnedProbabilities.get(mappings[i]));
            }
        }
        return Optional.of(out);
    }

    public static List<Node> filterByBci(List<Node> successors, Map<Integer, Double> binnedProbabilities) {
        // Successors need a source position here; those whose bci has no entry are removed from
        // the list.
        return successors.stream().filter(successor -> binnedProbabilities.containsKey(successor.getNodeSourcePosition().getBCI())).collect(Collectors.toList());
    }

    /**
     * Appends the method keys representing the given position and its inlined caller frames to the
     * given original context.
     *
     * @param position the position to stamp
     * @param context the context to append to
     * @return a context consisting of the position and parent positions, followed by the original
     *         context
     */
    static List<MethodKey> withPositionContext(NodeSourcePosition position, List<MethodKey> context) {
        // The result is the position's frames first, then the original context, which itself is
        // left unmodified.
        ArrayList<MethodKey> stampedContext = (ArrayList<MethodKey>) contextOfPosition(position);
        stampedContext.addAll(context);
        return stampedContext;
    }

    static List<MethodKey> contextOfPosition(NodeSourcePosition position) {
        // Each frame becomes a key made of the method wrapped by its HostedMethod plus the frame's
        // bci.
        return StreamSupport.stream(position.spliterator(), false)
                        .map((frame) -> MethodKey.of(((HostedMethod) frame.getMethod()).getWrapped(), frame.getBCI())).collect(Collectors.toList());
    }

    /**
     * Initializes the context path used to look up profiles. If a sketch is given, the context is
     * trimmed by it; otherwise an unmodifiable view of the seed context is returned.
     *
     * @param seedContext the context path to compile
     * @param sketch the sketch for the compilation, or null
     * @return the context path for profile lookups
     */
    private static List<MethodKey> resolveContexts(List<MethodKey> seedContext, HostedSketch sketch) {
        if (sketch != null) {
            return sketch.trimToGraftPoint(seedContext);
        }
        return Collections.unmodifiableList(seedContext);
    }

}
