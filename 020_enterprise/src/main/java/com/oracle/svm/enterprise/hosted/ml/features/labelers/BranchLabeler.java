/*
 * Labels the branch features of one graph with profiled successor probabilities. label groups the
 * graph's control-split nodes by source position and finds each node's feature in the provider's
 * map for the method. For nodes that have a feature, it asks the profile lookup for a conditional
 * profile at the node's position. When that profile aggregates into probabilities, each live
 * successor matched to the profile gets its probability and its summed sample count, keyed by bci.
 * Both maps then go to the feature's setLabel.
 */
package com.oracle.svm.enterprise.hosted.ml.features.labelers;

import com.oracle.graal.compiler.enterprise.ml.features.Features;
import com.oracle.graal.compiler.enterprise.ml.features.provider.FeatureMap;
import com.oracle.graal.compiler.enterprise.ml.features.provider.FeaturesProvider;
import com.oracle.svm.core.util.VMError;
import com.oracle.svm.enterprise.hosted.ml.features.LabelledFeature;
import com.oracle.svm.enterprise.hosted.pgo.phases.PGOApplyProfilesPhase;
import com.oracle.svm.enterprise.hosted.pgo.profiles.PGOProfilesLookup;
import com.oracle.svm.enterprise.hosted.profiling.utilities.BranchNodes;
import com.oracle.svm.enterprise.profiling.kinds.ConditionalKind;
import com.oracle.svm.enterprise.profiling.metadata.codepositions.ProfilingHostedCodePosition;
import com.oracle.svm.hosted.meta.HostedUniverse;

import java.util.Collections;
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

public class BranchLabeler extends AbstractLabeler<Node, Features> {
    public BranchLabeler(StructuredGraph graph, PGOProfilesLookup profiles, List<ProfilingHostedCodePosition> locations,
                         HostedUniverse universe) {
        super(graph, profiles, locations, universe);
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    @Override
    public void label(final String methodName, final FeaturesProvider<Node, Features> provider) {
        labelProfiles(BranchNodes.groupBranchesBySourcePosition(graph), provider.getFeatureMap(methodName));
    }

    @SuppressWarnings({"unchecked","rawtypes"})
    private void labelProfiles(final EconomicMap<NodeSourcePosition, List<ControlSplitNode>> branchNodesGroups,
                                                                                 final FeatureMap<Node, Features> errorDescriptors) {
        for (final var group : branchNodesGroups.getValues()) {
            for (ControlSplitNode branchNode : group) {
                // Nodes without a feature are skipped. Every feature found is cast to
                // LabelledFeature, so the map must hold only such features for branch nodes.
                errorDescriptors.lookup(branchNode).ifPresent(descriptor -> labelNode(branchNode, (LabelledFeature) descriptor));
            }
        }
    }

    private void labelNode(final ControlSplitNode branchNode, LabelledFeature descriptor) {
        // Branch lookups pass an empty code-position list, whereas VirtualInvokeLabeler passes
        // codePositions.
        final var search = PGOApplyProfilesPhase.createPointContext(branchNode.getNodeSourcePosition(), Collections.emptyList());
        final var maybeProfiledBranch = profilesLookup.getConditionalProfile(search);
        if (maybeProfiledBranch.isPresent()) {
            // Only data whose source is PROFILED may become a label; any other profile source
            // aborts.
            VMError.guarantee(maybeProfiledBranch.get().source() == ProfileData.ProfileSource.PROFILED);
            final long[] profiledBranch = (long[]) maybeProfiledBranch.get().value();
            // Successors that are no longer alive are dropped before they are matched against the
            // profile.
            final List<Node> successors = branchNode.successors().snapshot().stream().filter(Node::isAlive).collect(Collectors.toList());
            final Optional<Map<Integer, Double>> branchProbabilities = PGOApplyProfilesPhase
                .aggregatedProbabilities(profiledBranch);
            final Optional<Map<Integer, Long>> bciCounts = sumByBci(profiledBranch);

            // If the profile yields no aggregated probabilities, the feature is left unlabeled.
            if (branchProbabilities.isPresent()) {
                EconomicMap<Integer, Double> labelMap = EconomicMap.create(Equivalence.DEFAULT);
                EconomicMap<Integer, Long> countMap = EconomicMap.create(Equivalence.DEFAULT);

                // Having probabilities without counts is treated as an internal error.
                if (bciCounts.isEmpty()) {
                    VMError.shouldNotReachHere("Fatal Error: invalid aggregation.");
                }

                // Both maps are keyed by the successor's source bci. For example, a successor at
                // bci 12 with probability 0.75 and 300 samples yields 12 -> 0.75 in labelMap and
                // 12 -> 300 in countMap.
                for (final var branch : PGOApplyProfilesPhase.successorsMatchingProfiles(successors, branchProbabilities.get())) {
                    final int bci = branch.getNodeSourcePosition().getBCI();
                    final double probability = branchProbabilities.get().get(bci);
                    final long counts = bciCounts.get().get(bci);
                    labelMap.put(bci, probability);
                    countMap.put(bci, counts);
                }
                descriptor.setLabel(labelMap, countMap);
            }
        }
    }

    /**
     * Summarises total aggregated count for each successor of a {@link ControlSplitNode}.
     * <p>
     * If the {@code profile} has no counts, the optional will be empty.
     */
    private static Optional<Map<Integer, Long>> sumByBci(long[] profile) {
        // ConditionalKind decodes the profile into branch keys, bcis and counts that are read by
        // the same index.
        final int[] branches = ConditionalKind.extractKeys(profile);
        final int[] bcis = ConditionalKind.extractValues(profile);
        final Optional<long[]> counts = ConditionalKind.toCounts(profile);

        if (counts.isEmpty()) {
            return Optional.empty();
        } else {
            // The first pass sums the counts per bci, so entries (12, 100) and (12, 200) become 12
            // -> 300.
            final Map<Integer, Long> aggregates = new HashMap<>();
            for (var i = 0; i < bcis.length; i++) {
                if (aggregates.containsKey(bcis[i])) {
                    aggregates.put(bcis[i], aggregates.get(bcis[i]) + counts.get()[i]);
                } else {
                    aggregates.put(bcis[i], counts.get()[i]);
                }
            }
            // The second pass maps each valid branch key to the total for its bci. Invalid keys
            // are dropped, and a later entry with the same branch key overwrites an earlier one.
            final Map<Integer, Long> ret = new HashMap<>();
            for (var i = 0; i < branches.length; i++) {
                if (ConditionalKind.isValidBranch(branches[i])) {
                    ret.put(branches[i], aggregates.get(bcis[i]));
                }
            }
            return Optional.of(ret);
        }
    }
}
