package com.oracle.svm.enterprise.hosted.phases;

import com.oracle.graal.enterprise.controlflow.BranchSplitIndex;
import com.oracle.graal.enterprise.profiling.dump.InstrumentationSupport.ConditionalProfilingPoint;
import com.oracle.svm.enterprise.hosted.ProfilePoint;
import com.oracle.svm.enterprise.hosted.aotprofiling.AotProfiler;
import com.oracle.svm.enterprise.hosted.aotprofiling.ProfileConverter;
import com.oracle.svm.hosted.meta.HostedMethod;
import com.oracle.svm.hosted.meta.HostedUniverse;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.graph.NodeSourcePosition;
import jdk.graal.compiler.nodes.AbstractBeginNode;
import jdk.graal.compiler.nodes.ControlSplitNode;
import jdk.graal.compiler.nodes.ProfileData;
import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.nodes.java.MethodCallTargetNode;
import jdk.graal.compiler.phases.BasePhase;
import jdk.graal.compiler.phases.tiers.HighTierContext;

/**
 * Injects profiling information into graphs to be compiled for AOT.
 */
public class ProfileInjectionPhase extends BasePhase<HighTierContext> {

    private AotProfiler profiler;
    /**
     * All profiling points involved in the whole compilation.
     */
    private List<ProfilePoint> profilePoints;
    private HostedUniverse universe;

    public ProfileInjectionPhase(List<ProfilePoint> profilePoints, HostedUniverse universe) {
        // The profiler is taken once at construction, so every graph run through this phase uses
        // the same instance.
        this.profiler = AotProfiler.instance();
        // The wrapper stops this phase from changing the list, but changes the caller makes to the
        // backing list still show through.
        this.profilePoints = Collections.unmodifiableList(profilePoints);
        this.universe = universe;
    }

    @Override
    protected void run(StructuredGraph graph, HighTierContext context) {
        injectProfiles(graph, context);
    }

    protected void injectProfiles(StructuredGraph graph, HighTierContext context) {
        // Inject profiling information into method calls.
        graph.getNodes(MethodCallTargetNode.TYPE)
                        .filter(node -> node.invokeKind().isIndirect())
                        .forEach(this::injectTypeProfile);
        // Inject profiling information into conditional statements.
        for (List<ControlSplitNode> conditionals : BranchSplitIndex.compute(graph).getValues()) {
            for (ControlSplitNode node : conditionals) {
                injectBranchProfile(node);
            }
        }
    }

    private void injectTypeProfile(MethodCallTargetNode node) {
        // The lookup key is the node's call-site stack followed by the points of the whole
        // compilation.
        List<ProfilePoint> points = combinePoints(node.getNodeSourcePosition(), profilePoints);
        Optional maybe = profiler.lookupTypeProfile(points);
        if (maybe.isPresent()) {
            // The existing profile is passed to the converter together with the looked-up data,
            // and it is replaced only when a profile was found.
            node.setJavaTypeProfile(ProfileConverter.toJavaTypeProfile(node.getProfile(), maybe, universe));
        }
    }

    private void injectBranchProfile(ControlSplitNode node) {
        List<ProfilePoint> points = combinePoints(node.getNodeSourcePosition(), profilePoints);
        Optional<long[]> maybe = profiler.lookupBranchProfile(points);
        maybe.ifPresent(conditionalProfile -> applyBranchProbabilities(maybe.get(), node));
    }

    /**
     * The combined probabilities of each conditional profiling point are used to compute the
     * (combined) probability of each conditional block, which is then set on the live successors
     * of the split node.
     */
    private static void applyBranchProbabilities(long[] profile, ControlSplitNode node) {
        // The snapshot is taken before any probability is set, and dead successors are dropped so
        // that no probability is given to a removed branch.
        List<Node> succs = node.successors().snapshot().stream()
                        .filter(Node::isAlive)
                        .collect(Collectors.toList());
        Optional<Map<Integer, Double>> weights = computeBranchProbabilities(profile);
        if (!weights.isPresent()) {
            return;
        }
        // Apply the probabilities
        filterByBci(succs, weights.get()).forEach(succ -> node.setProbability((AbstractBeginNode) succ, ProfileData.BranchProbabilityData.profiled(weights.get().get(succ.getNodeSourcePosition().getBCI()))));
    }

    /**
     * Compute the probability of each conditional block. The result is an map from conditional
     * block BCI values to combined probabilities where the keys in the result are BCI's with valid
     * profiling information.
     *
     * @param profile A sequence of conditional profiling point entries.
     * @return When profiling information was found returns a valid Optional that contains a map of
     *         every valid profile point BCI mapped to the combined probability of the
     *         corresponding conditional block. If no valid profiling information was found, the
     *         returned optional is empty.
     */
    static Optional<Map<Integer, Double>> computeBranchProbabilities(long[] profile) {
        // data for combining multiple points
        int[] keyBcis = ConditionalProfilingPoint.bcis(profile);
        int[] blockBcis = ConditionalProfilingPoint.mappings(profile);
        Optional<double[]> weights = ConditionalProfilingPoint.distributeProbabilities(profile);
        // Without distributable weights there is nothing to combine, so the caller leaves the
        // node's existing probabilities untouched.
        if (!weights.isPresent()) {
            return Optional.empty();
        }
        Map<Integer, Double> combinedWeights = new HashMap<>();
        for (int i = 0; i < blockBcis.length; i++) {
            // Weights of entries that map to the same block BCI are summed. This assumes weights
            // has at least as many entries as the mappings array.
            if (combinedWeights.containsKey(blockBcis[i])) {
                combinedWeights.put(blockBcis[i], combinedWeights.get(blockBcis[i]) + weights.get()[i]);
            } else {
                combinedWeights.put(blockBcis[i], weights.get()[i]);
            }
        }
        // create results with combined probabilities
        Map<Integer, Double> result = new HashMap<>();
        // Only keys that pass validBci appear in the result, so successors with other BCIs are
        // skipped later by filterByBci.
        for (int i = 0; i < keyBcis.length; i++) {
            if (ConditionalProfilingPoint.validBci(keyBcis[i])) {
                // Each key BCI gets the combined weight of the block it maps to, so several points
                // that share a block all report the same total. For example, weights 0.25 and 0.5
                // both mapped to block 40 give 0.75 for each of their keys.
                result.put(keyBcis[i], combinedWeights.get(blockBcis[i]));
            }
        }
        return Optional.of(result);
    }

    /**
     * Returns a list of {@link Node nodes} restricted to those with BCI's with valid entries in the
     * {@link Map BCI-to-Double} argument.
     * 
     * @param nodes A list of nodes
     * @param m A map associating a probability to a BCI key
     * @return an list of nodes in <code>nodes</code> which have a BCI included in the key set
     *         of <code>m</code>
     */
    public static List<Node> filterByBci(List<Node> nodes, Map<Integer, Double> m) {
        return nodes.stream().filter(
                        node -> m.containsKey(node.getNodeSourcePosition().getBCI())).collect(
                                        Collectors.toList());
    }

    /**
     * Returns the list of profiling points at a position combined (i.e., concatenated) with the
     * profiling points given as the second argument.
     * 
     * @param nodeSourcePosition The position which contains a stack of positions. Their profile
     *            points are extracted and combined with the second argument.
     * @return A list including profile points from the nodeSourcePosition
     */
    static List<ProfilePoint> combinePoints(NodeSourcePosition nodeSourcePosition, List<ProfilePoint> points) {
        List<ProfilePoint> fromPosition = pointsOf(nodeSourcePosition);
        // The position's own points come first and the shared list is appended after them. The
        // list from pointsOf is new and mutable, so the shared unmodifiable list is never changed.
        fromPosition.addAll(points);
        return fromPosition;
    }

    /**
     * Converts a node source position to a list of profiling points.
     * 
     * @return a list with one profiling point for each element of the position's stack
     */
    static List<ProfilePoint> pointsOf(NodeSourcePosition nodeSourcePosition) {
        // There is one point per frame of the inlining stack, innermost first, as the position's
        // iteration order gives. Every frame's method is cast to HostedMethod, so positions from
        // other method kinds would fail here.
        return StreamSupport.stream(nodeSourcePosition.spliterator(), false).map(
                        pos -> ProfilePoint.of(((HostedMethod) pos.getMethod()).getWrapped(), pos.getBCI())).collect(
                                        Collectors.toList());
    }

}
