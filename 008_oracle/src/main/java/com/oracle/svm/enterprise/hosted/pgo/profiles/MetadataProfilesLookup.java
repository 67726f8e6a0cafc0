package com.oracle.svm.enterprise.hosted.pgo.profiles;

import com.oracle.graal.pointsto.meta.AnalysisMethod;
import com.oracle.graal.pointsto.meta.AnalysisType;
import com.oracle.svm.enterprise.hosted.aotinliner.AOTInlinerOptions;
import com.oracle.svm.enterprise.hosted.pgo.adapters.ProfileAdapter;
import com.oracle.svm.enterprise.hosted.pgo.features.PGOFeature;
import com.oracle.svm.enterprise.hosted.pgo.loaders.ProfileLoader;
import com.oracle.svm.enterprise.profiling.ProfilingStatistics;
import com.oracle.svm.enterprise.profiling.collect.ProfileCollector;
import com.oracle.svm.enterprise.profiling.data.ProfilingData;
import com.oracle.svm.enterprise.profiling.kinds.ArrayProfileKind;
import com.oracle.svm.enterprise.profiling.kinds.MonitorProfileKind;
import com.oracle.svm.enterprise.profiling.kinds.ProfileKind;
import com.oracle.svm.enterprise.profiling.metadata.ProfileMetadata;
import com.oracle.svm.enterprise.profiling.metadata.cctree.CallTreeLeaf;
import com.oracle.svm.enterprise.profiling.metadata.cctree.CallTreeLookup;
import com.oracle.svm.enterprise.profiling.metadata.cctree.CallTreeNode;
import com.oracle.svm.enterprise.profiling.metadata.codepositions.CodePosition;
import com.oracle.svm.enterprise.profiling.metadata.codepositions.CodePositionKey;
import com.oracle.svm.enterprise.profiling.metadata.codepositions.MethodBciPosition;
import com.oracle.svm.enterprise.profiling.profiles.ProfilingBaseProfile;
import com.oracle.svm.hosted.meta.HostedMethod;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import jdk.graal.compiler.nodes.ProfileData;

/**
 * PGO profile lookup that extracts profiles from a ProfileMetadata instance and resolves descriptors
 * to hosted elements.
 */
public final class MetadataProfilesLookup extends ProfilingBaseProfile implements PGOProfilesLookup {

    private final ProfileAdapter adapter;
    private final ProfileData.ProfileSource profileSource;

    /**
     * Runs {@link #assimilate(ProfileLoader, ProfileAdapter, ProfileCollector)}.
     */
    public MetadataProfilesLookup(ProfileLoader loader, ProfileCollector collector, ProfileAdapter adapter, ProfileData.ProfileSource profileSource) {
        this.adapter = adapter;
        this.profileSource = profileSource;

        // Profiling data and metadata are set only after assimilate runs. The fresh ProfilingData
        // is filled from whatever buildMetadata registers.
        assimilate(loader, adapter, collector);
        profilingData = new ProfilingData();
        profilingMetadata = buildMetadata(loader, collector, adapter);
    }

    public MetadataProfilesLookup(ProfileMetadata profilingMetadata, ProfilingData profilingData, ProfileAdapter adapter, ProfileData.ProfileSource profileSource) {
        super(profilingMetadata, profilingData);
        this.adapter = adapter;
        this.profileSource = profileSource;
    }


    @Override
    protected ProfilingBaseProfile newInstance(ProfileMetadata metadata, ProfilingData data) {
        return new MetadataProfilesLookup(metadata, data, adapter, profileSource);
    }

    @Override
    public ProfilingBaseProfile normalize(long total) {
        // Normalization is skipped when the option is off, and this same instance is returned
        // unscaled.
        return PGOFeature.Options.PGOEnableProfileNormalization.getValue() ? super.normalize(total) : this;
    }

    @Override
    public Optional<SourcedProfile<Long>> getCallCountProfile(HostedMethod method) {
        // A call-count query is a one-element path keyed by the method at bci 0 with the
        // CALL_COUNT kind id.
        List<CodePosition<?>> methodPosition = Collections.singletonList(new CodePositionKey(method.getWrapped(), 0, ProfileKind.CALL_COUNT.getId()));

        return Optional.of(profilingMetadata.lookup(methodPosition))
                .filter(CallTreeLookup::isFound)
                .map(lookup -> {
                    // Sums the first count of every leaf in the subtree, so an inexact match still
                    // aggregates the profiles of deeper call contexts.
                    var profile = totalSamples(lookup.getNode());
                    return new SourcedProfile<>(profileSource, profile);
                });
    }

    @Override
    public Optional<Map<AnalysisType, Long>> getVirtualInvokeProfile(List<MethodBciPosition> allocatedCallStack) {
        List<CodePosition<?>> methodPosition = toCodePositionKeys(allocatedCallStack, ProfileKind.VIRTUAL_INVOKE.getId());

        return Optional.of(profilingMetadata.lookup(methodPosition))
                .filter(CallTreeLookup::isFound)
                .map(lookup -> {
                    // A leaf's counts are used directly only for an exact match and when
                    // aggregation is off. Otherwise the whole subtree under the node is merged.
                    var profile = collectProfile(lookup.getNode(), !AOTInlinerOptions.AOTAggregateProfiles.getValue() && lookup.isExact());
                    return profile;
                })
                .filter(profile -> profile.values().stream().mapToLong(c -> c).sum() > 0);
    }

    @Override
    public Optional<Map<AnalysisType, Long>> getVirtualInvokeProfile(AnalysisMethod method, int bci) {
        CodePositionKey position = new CodePositionKey(method, bci, ProfileKind.VIRTUAL_INVOKE.getId());
        List<MethodBciPosition> list = Collections.singletonList(position);
        return getVirtualInvokeProfile(list);
    }

    @Override
    public Optional<SourcedProfile<long[]>> getConditionalProfile(List<MethodBciPosition> allocatedCallStack) {
        List<CodePosition<?>> methodPosition = toCodePositionKeys(allocatedCallStack, ProfileKind.CONDITIONAL.getId());

        return Optional.of(profilingMetadata.lookup(methodPosition))
                .filter(CallTreeLookup::isFound)
                .map(lookup -> {
                    var profile = sampleArray(lookup.getNode(), !AOTInlinerOptions.AOTAggregateProfiles.getValue() && lookup.isExact());
                    return new SourcedProfile<>(profileSource, profile);
                });
    }

    @Override
    public Optional<Long> getMonitorProfile(AnalysisType type) {
        // Returns empty when the type has no entry, because map on a null get result yields empty.
        return getMonitorProfiles().map(profiles -> profiles.get(type));
    }

    @Override
    public Optional<Map<AnalysisType, Long>> getMonitorProfiles() {
        byte kind = ProfileKind.MONITOR.getId();
        // Monitor profiles sit under a single key with a null method, using the kind id as both
        // bci and kind.
        List<CodePosition<?>> query = List.of(new CodePositionKey(null, kind, kind));

        return Optional.of(profilingMetadata.lookup(query))
                .filter(CallTreeLookup::isFound)
                .map(CallTreeLookup::getNode)
                .map(CallTreeLeaf.class::cast)
                .map(leaf -> {
                    var counts = leaf.getCounts(profilingData);
                    var map = ((MonitorProfileKind) leaf.getKind()).toMonitorCounts(adapter, counts);
                    return map;
                });
    }

    @Override
    public Optional<long[]> getSample(CallTreeLeaf leaf) {
        // Empty when the leaf has no counts in this lookup's profiling data.
        return Optional.ofNullable(leaf.getCounts(profilingData));
    }

    @Override
    public Optional<Map<List<MethodBciPosition>, CallTreeLeaf>> getSamples() {
        return Optional.ofNullable(collectSamples(profilingMetadata));
    }

    @Override
    public Optional<ProfilingStatistics> getStatistics() {
        return Optional.ofNullable(profilingMetadata.getProfilingStatistics());
    }

    private static List<CodePosition<?>> toCodePositionKeys(List<MethodBciPosition> allocatedCallStack, byte kind) {
        return allocatedCallStack.stream().map(pos -> {
            return new CodePositionKey(pos.getMethod(), pos.getBci(), kind);
        }).collect(Collectors.toList());
    }

    /** @return the node as a call tree leaf if it is one and {@code useLeaf} is true */
    private static Optional<CallTreeLeaf> asSampleNode(CallTreeNode node, boolean useLeaf) {
        // When useLeaf is false, even a leaf is treated as a non-leaf, so callers fall back to
        // walking the subtree.
        return Optional.ofNullable(node instanceof CallTreeLeaf && useLeaf ? (CallTreeLeaf) node : null);
    }

    private long totalSamples(CallTreeNode node) {
        long leafCount = asSampleNode(node, true) // the node, if it is a leaf
                .map(leaf -> leaf.getCounts(profilingData)[0]) // get the leaf's first count
                .orElse(0L); // sum = 0 if no leaf

        // if this is the last/only node, return the leaf count
        if (node.isTerminal()) {
            return leafCount;
        }

        // otherwise, add that to the total count of its children
        return leafCount + Arrays.stream(node.getChildren())
                .mapToLong(this::totalSamples).sum(); // sum of children counts is the total count
    }

    private Map<AnalysisType, Long> collectProfile(CallTreeNode node, boolean useLeaf) {
        return asSampleNode(node, useLeaf)
                .map(leaf -> {
                    ArrayProfileKind kind = (ArrayProfileKind) leaf.getKind();
                    long[] counts = leaf.getCounts(profilingData);

                    return kind.toReceiverTypeCounts(adapter, counts);
                })
                .orElseGet(() -> collectProfileRecursive(node));
    }

    /**
     * Merges the receiver counts of this node and every descendant leaf. A subtree without leaves
     * yields an empty map.
     */
    private Map<AnalysisType, Long> collectProfileRecursive(CallTreeNode node) {
        // get this node's profile or use a new empty one
        Map<AnalysisType, Long> countMap = asSampleNode(node, true) // the node, if it is a leaf
                .map(leaf -> {
                    ArrayProfileKind kind = (ArrayProfileKind) leaf.getKind();
                    long[] counts = leaf.getCounts(profilingData);

                    return kind.toReceiverTypeCounts(adapter, counts);
                })
                .orElseGet(HashMap::new);

        // if this is not the last/only node, then we need to add its children's profile data
        if (!node.isTerminal()) {
            for (CallTreeNode child : node.getChildren()) {
                var child_count_map = collectProfileRecursive(child);
                mergeCounts(countMap, child_count_map);
            }
        }

        return countMap;
    }

    /**
     * map1 is modified in place and map2 is only read.
     */
    private static void mergeCounts(Map<AnalysisType, Long> map1, Map<AnalysisType, Long> map2) {
        map2.forEach((t2, c2) -> {
            // add to the count if t2 is in map1, otherwise just put map2's count
            map1.computeIfPresent(t2, (t1, c1) -> {
                return c2 + c1;
            });
            map1.putIfAbsent(t2, c2);
        });
    }

    /**
     * Returns the counts of the node if it is a leaf and {@code useLeaf} is set. Otherwise, every third count
     * (starting at index 2) of all leaves below the node is added to a copy of the counts of the first terminal node.
     * @param node current node in the call tree
     * @param useLeaf true if the counts of a leaf node are used directly
     * @return the collected counts, or null if the first terminal node has none
     */
    private long[] sampleArray(CallTreeNode node, boolean useLeaf) {
        return asSampleNode(node, useLeaf) // the node, if it is a leaf
                .map(leaf -> leaf.getCounts(profilingData)) // get the leaf's counts
                .orElseGet(() -> { // otherwise, sum up the counts of the subtree
                    long[] root_samples = leafSamples(node);
                    if (root_samples == null) { // no samples for this method
                        return null;
                    }

                    // The first terminal leaf's counts are copied so that accumulation never
                    // writes into the stored profiling data.
                    var copy = Arrays.copyOf(root_samples, root_samples.length);
                    // The first terminal leaf is visited again during the walk, so its index-2
                    // slots are counted twice.
                    return accumulateSamples(node, copy);
                });
    }

    private long[] accumulateSamples(CallTreeNode node, long[] root_samples) {
        asSampleNode(node, true).ifPresent(leaf -> { // the node, if it is a leaf
            long[] additional_samples = leaf.getCounts(profilingData);
            // Leaves whose arrays differ in length are skipped rather than partially added.
            if (root_samples.length == additional_samples.length) { // ensure we are adding the same type of samples together
                // Only indices 2, 5, 8 and so on are summed. The other slots keep the first leaf's
                // values. For example, [1,1,4] plus [0,0,6] gives [1,1,10].
                for (int i = 2; i < additional_samples.length; i += 3) {
                    root_samples[i] += additional_samples[i];
                }
            }
        });

        if (!node.isTerminal()) { // if node has child nodes
            for (CallTreeNode child : node.getChildren()) {
                accumulateSamples(child, root_samples);
            }
        }

        return root_samples;
    }

    /** Returns samples if this is the last node, otherwise recursively gets samples from its first child */
    private long[] leafSamples(CallTreeNode node) {
        long[] samples = asSampleNode(node, true) // the node, if it is a leaf
                .map(leaf -> leaf.getCounts(profilingData)) // get samples or null
                .orElse(null);

        // Descends only through first children. Returns null when the terminal node reached is not
        // a leaf or has no counts.
        return node.isTerminal() ? samples : leafSamples(node.getChildren()[0]);
    }

    private static Map<List<MethodBciPosition>, CallTreeLeaf> collectSamples(ProfileMetadata metadata) {
        // collect the path of every leaf, grouped by profile kind
        var leafs = metadata.collectLeafPaths((codePositions, leaf) -> {
            // copy list
            List list = new ArrayList<>(codePositions);

            // add this leaf's associated code position to the list
            var position = new MethodBciPosition(leaf.getPositionMethod(), leaf.getPositionBci());
            list.add(position);

            return list;
        }, ArrayList::new);

        // Only SAMPLER leaf paths are returned. Null when no sampler leaves exist, which
        // getSamples turns into empty.
        return (Map) leafs.get(ProfileKind.SAMPLER.getId());
    }
}
