/*
 * Labels control split nodes with the branch probabilities and execution counts recorded in a PGO
 * conditional profile. For each split that has a feature entry, it looks up the profile at the
 * split's source position and aggregates probabilities per bytecode index. It derives counts from
 * the raw triples through bucketCounts and conditionalCounts, then stores both maps on the
 * feature's label, keyed by successor bci. Splits with no profile, or whose probabilities cannot
 * be aggregated, are left unlabeled.
 */
package com.oracle.svm.enterprise.hosted.ml.features.labelers;

import com.oracle.graal.compiler.enterprise.ml.features.NodeFeatures;
import com.oracle.graal.compiler.enterprise.ml.features.provider.FeatureProvider;
import com.oracle.graal.compiler.enterprise.ml.features.provider.MethodFeatures;
import com.oracle.svm.core.util.VMError;
import com.oracle.svm.enterprise.hosted.ml.features.Labeled;
import com.oracle.svm.enterprise.hosted.pgo.phases.PGOApplyProfilesPhase;
import com.oracle.svm.enterprise.hosted.pgo.profiles.PGOProfilesLookup;
import com.oracle.svm.enterprise.hosted.profiling.utilities.ProfilingUtils;
import com.oracle.svm.hosted.meta.HostedUniverse;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.graph.NodeSourcePosition;
import jdk.graal.compiler.nodes.ControlSplitNode;
import jdk.graal.compiler.nodes.ProfileData;
import jdk.graal.compiler.nodes.StructuredGraph;

import org.graalvm.collections.EconomicMap;
import org.graalvm.collections.Equivalence;

public class ControlSplitLabeler extends ProfileLabeler<Node, NodeFeatures> {
    public ControlSplitLabeler(StructuredGraph graph, PGOProfilesLookup profiles, NodeSourcePosition position, HostedUniverse universe) {
        super(graph, profiles, position, universe);
    }

    /**
     * This computes the bucket counts for the conditionals, summing the counts of duplicate
     * indices.
     *
     * The profile consists of triples whose second entry is the mapping and whose third entry is
     * the count. The result holds, for every triple, the summed count of its mapping, or is empty
     * if all counts are zero.
     */
    public static Optional<long[]> bucketCounts(long[] bucketProfiles) {
        // Starts at 0, so an empty profile yields a one-slot table whose sum is 0, and the result
        // is empty. Example: {x,0,5, y,1,3, z,0,2} gives a maximum mapping of 1.
        int maxElement = 0;
        for (int i = 0; i < bucketProfiles.length; i += 3) {
            if (bucketProfiles[i + 1] > maxElement) {
                maxElement = (int) bucketProfiles[i + 1];
            }
        }

        // Indexed by mapping value, so mappings must be non-negative and the profile length a
        // multiple of three. In the example, the table becomes {7, 3}.
        long[] accumulatedBuckets = new long[maxElement + 1];

        for (int i = 0; i < bucketProfiles.length; i += 3) {
            accumulatedBuckets[(int) bucketProfiles[i + 1]] = accumulatedBuckets[(int) bucketProfiles[i + 1]] + bucketProfiles[i + 2];
        }

        if (Arrays.stream(accumulatedBuckets).sum() == 0) {
            return Optional.empty();
        }

        // One entry per triple, in profile order, each holding its mapping's total; the example
        // yields {7, 3, 7}.
        long[] ret = new long[bucketProfiles.length / 3];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = accumulatedBuckets[(int) bucketProfiles[i * 3 + 1]];
        }
        return Optional.of(ret);
    }

    @Override
    public void label(String methodKey, FeatureProvider<Node, ? extends NodeFeatures> featureStore) {
        // Splits are grouped by source position, but the grouping is only iterated, so each split
        // is labeled on its own.
        labelSplits(ProfilingUtils.controlSplitsByPosition(graph), featureStore.forMethod(methodKey));
    }

    private void labelSplits(EconomicMap<NodeSourcePosition, List<ControlSplitNode>> points, MethodFeatures<Node, ? extends NodeFeatures> featureStore) {
        for (var value : points.getValues()) {
            for (var node : value) {
                // Splits with no feature entry in this method are skipped; the cast requires the
                // stored features to implement Labeled.
                featureStore.find(node).ifPresent(f -> labelSplit(node, (Labeled) f));
            }
        }
    }

    private void labelSplit(ControlSplitNode controlSplit, Labeled labeled) {
        var splitSourcePosition = controlSplit.getNodeSourcePosition();
        // No caller context is passed, so the lookup uses only the split's own position chain.
        NodeSourcePosition profileLookupPosition = PGOApplyProfilesPhase.createPointContext(splitSourcePosition, null);
        var optionalProfile = profiles.getConditionalProfile(profileLookupPosition);
        if (optionalProfile.isPresent()) {
            // Aborts the build if the profile came from anywhere other than real profiling.
            VMError.guarantee(optionalProfile.get().source() == ProfileData.ProfileSource.PROFILED);

            long[] typeProfile = optionalProfile.get().value();
            // Only successors still in the graph are matched to profile entries.
            List<Node> successors = controlSplit.successors().snapshot().stream().filter(Node::isAlive).collect(Collectors.toList());
            Optional<Map<Integer, Double>> optAggregatedTypeProfile = PGOApplyProfilesPhase.aggregatedProbabilities(typeProfile);
            Optional<Map<Integer, Long>> optCounts = conditionalCounts(typeProfile);

            if (optAggregatedTypeProfile.isPresent()) {
                EconomicMap<Integer, Double> profilesLabel = EconomicMap.create(Equivalence.DEFAULT);
                EconomicMap<Integer, Long> countsLabel = EconomicMap.create(Equivalence.DEFAULT);

                // When aggregation succeeds, the counts must exist as well; otherwise the build
                // stops with a fatal error.
                var lookup = optCounts;
                if (lookup.isEmpty()) {
                    VMError.shouldNotReachHere("Fatal Error: invalid aggregation.");
                }

                // Each matched successor is keyed by its own bci, which is looked up in both the
                // probability map and the count map.
                for (var successor : PGOApplyProfilesPhase.successorsMatchingProfiles(successors, optAggregatedTypeProfile.get())) {
                    int targetIndex = successor.getNodeSourcePosition().getBCI();
                    double prob = optAggregatedTypeProfile.get().get(targetIndex);
                    long count = optCounts.get().get(targetIndex);
                    profilesLabel.put(targetIndex, prob);
                    countsLabel.put(targetIndex, count);
                }
                // Set only when aggregation succeeded; otherwise the split keeps no label.
                labeled.setLabel(profilesLabel, countsLabel);
            }
        }
    }

    // Computes the bucket counts per bci index
    private static Optional<Map<Integer, Long>> conditionalCounts(long[] typeProfile) {
        // The indexes, targets and bucket counts are all read per triple, so their i-th entries
        // describe the same triple.
        int[] indexes = PGOApplyProfilesPhase.bytecodeIndicesForConditionals(typeProfile);
        int[] targets = PGOApplyProfilesPhase.conditionalMappings(typeProfile);
        Optional<long[]> bucketCounts = bucketCounts(typeProfile);

        // An all-zero profile produces no counts, which labelSplit treats as fatal when
        // probabilities exist.
        if (bucketCounts.isEmpty()) {
            return Optional.empty();
        }

        // Accumulates counts for target indexes
        Map<Integer, Long> accumulatedTargetBuckets = new HashMap<>();
        for (int i = 0; i < targets.length; i++) {
            // Several triples can map to the same target; each triple already holds the summed
            // count of its mapping, so that total is taken once rather than added again.
            accumulatedTargetBuckets.put(targets[i], bucketCounts.get()[i]);
        }

        // Maps accumulated counts to the bci indexes corresponding to targets
        Map<Integer, Long> bciCountsMap = new HashMap<>();
        // Triples whose bci fails validConditionalBci are dropped. Triples that share a target
        // give their bcis the same total: in the bucketCounts example, both bcis with mapping 0
        // get 7.
        for (int i = 0; i < indexes.length; i++) {
            if (PGOApplyProfilesPhase.validConditionalBci(indexes[i])) {
                bciCountsMap.put(indexes[i], accumulatedTargetBuckets.get(targets[i]));
            }
        }
        return Optional.of(bciCountsMap);
    }
}
