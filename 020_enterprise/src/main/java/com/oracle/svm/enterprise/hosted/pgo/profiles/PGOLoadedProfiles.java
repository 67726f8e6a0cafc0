/*
 * Answers PGOProfilesLookup queries from records the old framework loaded. The constructor
 * assimilates the document, assigns an empty counter store and then builds the calling-context
 * metadata. Position queries go through records, which turns a BytecodePosition into the counters
 * of one or more tree leaves. typeCounts then folds the (type id, count) pairs into maps.
 * Per-method totals scan the leaf map of one kind and match the method of each key's innermost
 * position. The leaf maps are computed on first use and cached in leavesByKind.
 */
package com.oracle.svm.enterprise.hosted.pgo.profiles;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import com.oracle.graal.pointsto.meta.AnalysisMethod;
import com.oracle.graal.pointsto.meta.AnalysisType;
import com.oracle.svm.enterprise.hosted.pgo.adapters.IdProfilingAdapter;
import com.oracle.svm.enterprise.profiling.collect.ProfileDocument;
import com.oracle.svm.enterprise.profiling.data.ListCounterStore;
import com.oracle.svm.enterprise.profiling.kinds.ConditionalKind;
import com.oracle.svm.enterprise.profiling.kinds.ProfilingKind;
import com.oracle.svm.enterprise.profiling.loaders.ProfilingLoader;
import com.oracle.svm.enterprise.profiling.metadata.ProfilingMetadataView;
import com.oracle.svm.enterprise.profiling.metadata.cctree.CallContextLeaf;
import com.oracle.svm.enterprise.profiling.metadata.cctree.CallContextLookup;
import com.oracle.svm.enterprise.profiling.metadata.codepositions.CodePosition2;
import com.oracle.svm.enterprise.profiling.metadata.codepositions.FlaggedHostedCodePosition;
import com.oracle.svm.enterprise.profiling.profiles.ProfilingBaseProfile;
import com.oracle.svm.hosted.meta.HostedMethod;

import jdk.graal.compiler.nodes.ProfileData;
import jdk.vm.ci.code.BytecodePosition;
import jdk.vm.ci.meta.ResolvedJavaMethod;

/**
 * The profiles of the old profiling framework, loaded from iprof documents by the
 * {@code PGOProfileLoader}. Each record sits in the calling-context tree under the positions of its
 * context, innermost first, each position flagged with the record's kind; a query looks for the
 * exact context first and otherwise sums every context that ends at the same position.
 */
public final class PGOLoadedProfiles extends ProfilingBaseProfile implements PGOProfilesLookup {

    /**
     * Maps the type ids in virtual-invoke and monitor records to AnalysisType; ids it cannot
     * resolve are dropped.
     */
    private final IdProfilingAdapter adapter;
    /**
     * Attached to every ProfiledValue this lookup returns.
     */
    private final ProfileData.ProfileSource source;
    /** Per kind code, the leaves by their position path; built on the first query. */
    private List<Map<List<CodePosition2<?>>, CallContextLeaf>> leavesByKind;

    public <T, M> PGOLoadedProfiles(ProfilingLoader<T, M> loader, ProfileDocument document, IdProfilingAdapter adapter, ProfileData.ProfileSource source) {
        this.adapter = adapter;
        this.source = source;
        // The records are translated to analysis ids first; the counters are then loaded into the
        // store while the tree is built.
        assimilate(loader, adapter, document, false, true);
        // Must exist before buildMetadata runs, which loads the counters into it.
        profilingData = new ListCounterStore();
        profilingMetadata = buildMetadata(loader, document, adapter);
    }

    /**
     * Takes the given metadata and store as they are; leavesByKind starts null, so the new
     * instance builds its own leaf maps on its first query.
     */
    private PGOLoadedProfiles(ProfilingMetadataView metadata, ListCounterStore data, IdProfilingAdapter adapter, ProfileData.ProfileSource source) {
        super(metadata, data);
        this.adapter = adapter;
        this.source = source;
    }

    @Override
    protected ProfilingBaseProfile newInstance(ProfilingMetadataView metadata, ListCounterStore data) {
        // Carries the adapter and source over, so ids resolve and values are tagged as in this
        // instance.
        return new PGOLoadedProfiles(metadata, data, adapter, source);
    }

    private Map<List<CodePosition2<?>>, CallContextLeaf> leaves(ProfilingKind kind) {
        if (leavesByKind == null) {
            // Each leaf is keyed by its path from the root plus its own position. Because records
            // sit innermost first, element 0 of every key is the record's innermost position. The
            // list is indexed by kind code.
            leavesByKind = profilingMetadata.foldByKind((path, position) -> {
                List<CodePosition2<?>> copy = new ArrayList<>(path);
                copy.add(position);
                return copy;
            }, ArrayList::new);
        }
        // A kind code past the end of the list means that kind has no leaves, so it gets an empty
        // map.
        return kind.getCode() < leavesByKind.size() ? leavesByKind.get(kind.getCode()) : Map.of();
    }

    private static AnalysisMethod analysisMethod(ResolvedJavaMethod method) {
        // Any method that is not a HostedMethod must already be an AnalysisMethod, or the cast
        // throws ClassCastException.
        return method instanceof HostedMethod hostedMethod ? hostedMethod.getWrapped() : (AnalysisMethod) method;
    }

    /** The counters of the record of the kind at the position: the exact context, else all that end there. */
    private List<long[]> records(BytecodePosition position, ProfilingKind kind) {
        List<CodePosition2<?>> path = new ArrayList<>();
        // Walks from the queried position out through its callers, so path is innermost first,
        // matching the order the tree stores.
        for (BytecodePosition p = position; p != null; p = p.getCaller()) {
            path.add(new FlaggedHostedCodePosition(analysisMethod(p.getMethod()), p.getBCI(), kind.getCode()));
        }
        CallContextLookup lookup = profilingMetadata.find(path);
        // An exact hit must be a leaf whose codec is this kind's; otherwise the fallback below
        // runs.
        if (lookup.isFound() && lookup.getNode() instanceof CallContextLeaf leaf && leaf.getKind() == kind.getCodec()) {
            return List.of(leaf.getCounters(profilingData));
        }
        List<long[]> result = new ArrayList<>();
        leaves(kind).forEach((leafPath, leaf) -> {
            // Matches only the innermost position, ignoring the callers. For example, a query for
            // A.m at bci 5 with no exact leaf gathers the leaves keyed [A.m@5, B.n@2] and [A.m@5,
            // C.k@9].
            if (!leafPath.isEmpty() && leafPath.get(0).equals(path.get(0))) {
                result.add(leaf.getCounters(profilingData));
            }
        });
        return result;
    }

    /** Sums the counts of (type id, count) pairs by the type they name. */
    private Optional<Map<AnalysisType, Long>> typeCounts(List<long[]> records) {
        Map<AnalysisType, Long> counts = new HashMap<>();
        for (long[] pairs : records) {
            // Reads pairs up to the last complete one. For [7, 3, 9, 0], type 7 gets 3 and type 9
            // is skipped because its count is zero.
            for (int i = 0; i + 1 < pairs.length; i += 2) {
                AnalysisType type = adapter.typeById((int) pairs[i]);
                if (type != null && pairs[i + 1] > 0) {
                    counts.merge(type, pairs[i + 1], Long::sum);
                }
            }
        }
        // No records, unknown ids and zero counts all give an empty Optional rather than an empty
        // map.
        return counts.isEmpty() ? Optional.empty() : Optional.of(counts);
    }

    @Override
    public Optional<ProfiledValue<Long>> getCallCountProfile(HostedMethod method) {
        long count = 0;
        boolean found = false;
        // Sums every context whose innermost position is in this method, at any bci. found becomes
        // true even if the sum is 0, so a recorded zero yields Optional.of(0) instead of empty.
        for (Map.Entry<List<CodePosition2<?>>, CallContextLeaf> entry : leaves(ProfilingKind.CALL_COUNT).entrySet()) {
            if (!entry.getKey().isEmpty() && method.getWrapped().equals(entry.getKey().get(0).getMethod())) {
                count += entry.getValue().sumCounters(profilingData);
                found = true;
            }
        }
        return found ? Optional.of(new ProfiledValue<>(source, count)) : Optional.empty();
    }

    @Override
    public long getCallCountOrZero(HostedMethod method) {
        return getCallCountProfile(method).map(ProfiledValue::value).orElse(0L);
    }

    @Override
    public boolean isExecuted(HostedMethod method) {
        // A recorded count of zero and a missing record both count as not executed.
        return getCallCountOrZero(method) > 0;
    }

    @Override
    public Optional<Map<AnalysisType, Long>> getVirtualInvokeProfile(BytecodePosition position) {
        return typeCounts(records(position, ProfilingKind.VIRTUAL_INVOKE));
    }

    /** The old framework records receiver types only, not the methods they dispatch to. */
    @Override
    public Optional<Map<AnalysisMethod, Long>> getVirtualInvokeMethodProfile(BytecodePosition position) {
        return Optional.empty();
    }

    @Override
    public Optional<ProfiledValue<long[]>> getConditionalProfile(BytecodePosition position) {
        // Records are (bci, successor index, count) triples; those of several contexts follow one
        // another.
        List<long[]> records = records(position, ProfilingKind.CONDITIONAL);
        // Concatenates the records of all matched contexts. For example, [5, 0, 10] and [5, 1, 4]
        // become [5, 0, 10, 5, 1, 4], so the same bci can appear more than once.
        long[] all = records.stream().flatMapToLong(java.util.Arrays::stream).toArray();
        return all.length == 0 ? Optional.empty() : Optional.of(new ProfiledValue<>(source, all));
    }

    @Override
    public Optional<ProfiledValue<Long>> getTotalConditionalProfileValue(HostedMethod method) {
        long total = 0;
        for (Map.Entry<List<CodePosition2<?>>, CallContextLeaf> entry : leaves(ProfilingKind.CONDITIONAL).entrySet()) {
            if (!entry.getKey().isEmpty() && method.getWrapped().equals(entry.getKey().get(0).getMethod())) {
                long[] triples = entry.getValue().getCounters(profilingData);
                // Steps over the triples, adding only each count field. With the count as the
                // third field, [5, 0, 10, 5, 1, 4] totals 14.
                for (int i = ConditionalKind.COUNT_FIELD_INDEX; i < triples.length; i += ConditionalKind.FIELDS_PER_BRANCH) {
                    total += triples[i];
                }
            }
        }
        // A total of zero gives an empty Optional, unlike getCallCountProfile, which returns a
        // present 0.
        return total > 0 ? Optional.of(new ProfiledValue<>(source, total)) : Optional.empty();
    }

    @Override
    public long getTotalConditionalProfileValueOrZero(HostedMethod method) {
        return getTotalConditionalProfileValue(method).map(ProfiledValue::value).orElse(0L);
    }

    @Override
    public Optional<Map<AnalysisType, Long>> getMonitorProfiles() {
        // Merges every monitor leaf into one image-wide map, whatever its position.
        return typeCounts(new ArrayList<>(leaves(ProfilingKind.MONITOR).values().stream().map(leaf -> leaf.getCounters(profilingData)).toList()));
    }

    @Override
    public boolean profileCategoryRecorded(String category) {
        // The category is matched by kind name. An unknown name gives false, and so does a known
        // kind with no leaves.
        for (ProfilingKind kind : ProfilingKind.values()) {
            if (kind.getName().equals(category)) {
                return !leaves(kind).isEmpty();
            }
        }
        return false;
    }
}
