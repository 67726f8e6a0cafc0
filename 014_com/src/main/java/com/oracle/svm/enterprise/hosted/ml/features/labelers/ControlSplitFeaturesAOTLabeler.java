package com.oracle.svm.enterprise.hosted.ml.features.labelers;

import com.oracle.graal.compiler.enterprise.ml.features.GraphMLFeatures;
import com.oracle.graal.compiler.enterprise.ml.features.provider.GraphMLFeaturesContainer;
import com.oracle.graal.compiler.enterprise.ml.features.provider.GraphMLFeaturesProducer;
import com.oracle.svm.enterprise.hosted.ml.features.ControlSplitLabel;
import com.oracle.svm.enterprise.hosted.pgo.phases.PGOApplyProfilesPhase;
import com.oracle.svm.enterprise.hosted.pgo.profiles.PGOProfilesLookup;
import com.oracle.svm.enterprise.hosted.profiling.utilities.BranchNodes;
import com.oracle.svm.hosted.meta.HostedUniverse;
import com.oracle.svm.shared.util.VMError;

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

public class ControlSplitFeaturesAOTLabeler extends GraphMLFeaturesAOTLabeler<Node, GraphMLFeatures> {
    public ControlSplitFeaturesAOTLabeler(StructuredGraph graph, PGOProfilesLookup pgoProfiles, NodeSourcePosition inliningContext, HostedUniverse hUniverse) {
        super(graph, pgoProfiles, inliningContext, hUniverse);
    }

    /**
     * The records come in groups of three entries, the second being the mapping key and the third the count. Each
     * record's count is replaced with the sum of all counts that share its mapping key.
     *
     * @return the summed count per record, or empty if all counts are zero
     */
    public static Optional<long[]> distributeCounts(long[] records) {
        // determine the highest mapping key in this profile
        int maxKey = 0;
        // The array length is assumed to be a multiple of three; a trailing partial group would
        // read past the end here.
        for (int i = 0; i < records.length; i += 3) {
            if (records[i + 1] > maxKey) {
                maxKey = (int) records[i + 1];
            }
        }

        // cumulate counts that correspond to different keys
        long[] sumByKey = new long[maxKey + 1];
        // Keys are used directly as indices, so a negative key throws; maxKey bounds the array,
        // e.g. keys 0 and 2 give a sumByKey of length three.
        for (int i = 0; i < records.length; i += 3) {
            sumByKey[(int) records[i + 1]] += records[i + 2];
        }

        // A profile whose counts are all zero carries no information, so callers get empty rather
        // than an all-zero array.
        long sum = Arrays.stream(sumByKey).sum();
        if (sum == 0) {
            return Optional.empty();
        }

        // distribute the cumulated counts back to all records
        int branchNum = records.length / 3;
        long[] counts = new long[branchNum];
        // Example: records {a,0,5, b,1,3, c,0,2} give sumByKey {7,3} and counts {7,3,7}, one entry
        // per group in record order.
        for (int i = 0; i < branchNum; i++) {
            int key = (int) records[i * 3 + 1];
            counts[i] = sumByKey[key];
        }
        return Optional.of(counts);
    }

    @Override
    public void label(String id, GraphMLFeaturesProducer<Node, ? extends GraphMLFeatures> producer) {
        EconomicMap<NodeSourcePosition, List<ControlSplitNode>> conditionalNodes = BranchNodes.groupBranchesBySourcePosition(graph);
        labelControlSplits(conditionalNodes, producer.getContainer(id));
    }

    private void labelControlSplits(EconomicMap<NodeSourcePosition, List<ControlSplitNode>> controlSplits,
                                    GraphMLFeaturesContainer<Node, ? extends GraphMLFeatures> container) {
        for (List<ControlSplitNode> nodes : controlSplits.getValues()) {
            for (ControlSplitNode node : nodes) {
                Optional<? extends GraphMLFeatures> features = container.get(node);
                features.ifPresent(csFeatures -> labelControlSplit(node, (ControlSplitLabel) csFeatures));
            }
        }
    }

    private void labelControlSplit(ControlSplitNode controlSplit, ControlSplitLabel features) {
        // try to find profiles for the control split and update its features
        NodeSourcePosition context = PGOApplyProfilesPhase.createPointContext(controlSplit.getNodeSourcePosition(), null);
        // The point context is built with a null inlining context, so only the split's own source
        // position is used for the lookup.
        Optional<PGOProfilesLookup.ProfiledValue<long[]>> conditionalSuccessors = pgoProfiles.getConditionalProfile(context);
        if (conditionalSuccessors.isPresent()) {
            // Conditional profiles must come from recorded profiling data; any other source stops
            // the build.
            VMError.guarantee(conditionalSuccessors.get().source() == ProfileData.ProfileSource.PROFILED);
            long[] conditionalSuccessorsData = conditionalSuccessors.get().value();

            List<Node> successors = controlSplit.successors().snapshot();
            // Successors removed from the graph are dropped so that labels are only attached to
            // live branches.
            List<Node> aliveSuccessors = successors.stream().filter(Node::isAlive).collect(Collectors.toList());
            Optional<Map<Integer, Double>> aggregatedProbabilities = PGOApplyProfilesPhase.aggregatedProbabilities(conditionalSuccessorsData);
            Optional<Map<Integer, Long>> aggregatedCounts = aggregatedCounts(conditionalSuccessorsData);
            if (aggregatedProbabilities.isPresent()) {
                // if there's a profile, construct a label for the control split - map successor bci to probability and count
                EconomicMap<Integer, Double> label = EconomicMap.create(Equivalence.DEFAULT);
                EconomicMap<Integer, Long> labelCount = EconomicMap.create(Equivalence.DEFAULT);
                // Probabilities and counts are derived from the same records, so one being present
                // while the other is empty is treated as fatal.
                if (aggregatedCounts.isEmpty()) {
                    VMError.shouldNotReachHere("Fatal Error: invalid aggregation.");
                }
                List<Node> matchingProfiles = PGOApplyProfilesPhase.successorsMatchingProfiles(aliveSuccessors, aggregatedProbabilities.get());
                for (Node successor : matchingProfiles) {
                    int successorBci = successor.getNodeSourcePosition().getBCI();
                    // Only successors matched to the profile are visited, so their bci is expected
                    // to be present in both maps and unboxing should not see null.
                    double successorProbability = aggregatedProbabilities.get().get(successorBci);
                    long successorCount = aggregatedCounts.get().get(successorBci);
                    label.put(successorBci, successorProbability);
                    labelCount.put(successorBci, successorCount);
                }
                features.setLabel(label, labelCount);
            }
        }
    }

    /**
     * Cumulates the counts for every mapping index and assigns them to all recorded successors corresponding to the
     * same mapping index.
     *
     * @return map from successor bci to counts, or empty if all counts are zero
     */
    private static Optional<Map<Integer, Long>> aggregatedCounts(long[] records) {
        int[] bcis = PGOApplyProfilesPhase.bytecodeIndicesForConditionals(records);
        int[] mappings = PGOApplyProfilesPhase.conditionalMappings(records);

        Optional<long[]> counts = distributeCounts(records);
        if (counts.isEmpty()) {
            return Optional.empty();
        }

        Map<Integer, Long> aggregatedCountsByKey = new HashMap<>();
        // counts[i] already holds the total for its key, so each key takes that total as is,
        // without summing over the records that share it.
        for (int i = 0; i < mappings.length; i++) {
            aggregatedCountsByKey.put(mappings[i], counts.get()[i]);
        }

        Map<Integer, Long> aggregatedCountsPerSuccessor = new HashMap<>();
        for (int i = 0; i < bcis.length; i++) {
            // Records whose bci is not a valid conditional bci get no entry, so they never appear
            // in the label.
            if (PGOApplyProfilesPhase.validConditionalBci(bcis[i])) {
                // Successors that share a mapping index all receive the same aggregated count.
                aggregatedCountsPerSuccessor.put(bcis[i], aggregatedCountsByKey.get(mappings[i]));
            }
        }

        return Optional.of(aggregatedCountsPerSuccessor);
    }
}
