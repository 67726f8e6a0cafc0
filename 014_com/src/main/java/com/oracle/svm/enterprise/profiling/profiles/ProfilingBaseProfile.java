package com.oracle.svm.enterprise.profiling.profiles;

import com.oracle.svm.enterprise.profiling.collect.ProfileCollection;
import com.oracle.svm.enterprise.profiling.collect.ProfileEntry;
import com.oracle.svm.enterprise.profiling.collect.CollectedElements;
import com.oracle.svm.enterprise.profiling.data.ProfilingData;
import com.oracle.svm.enterprise.profiling.data.MutableProfilingData;
import com.oracle.svm.enterprise.profiling.kinds.ProfileKind;
import com.oracle.svm.enterprise.profiling.kinds.CountAggregator;
import com.oracle.svm.enterprise.profiling.loaders.ProfilingLoader;
import com.oracle.svm.enterprise.profiling.metadata.ProfilingMetadata;
import com.oracle.svm.enterprise.profiling.metadata.MetadataBuilder;
import com.oracle.svm.enterprise.profiling.metadata.cctree.CallingContextNode;
import com.oracle.svm.enterprise.profiling.metadata.cctree.CallingContext;
import com.oracle.svm.enterprise.profiling.metadata.cctree.ContextEntry;
import com.oracle.svm.enterprise.profiling.metadata.codepositions.CodePosition;
import com.oracle.svm.enterprise.profiling.metadata.elements.TypeElement;
import com.oracle.svm.enterprise.profiling.metadata.elements.MethodElement;
import com.oracle.svm.enterprise.profiling.adapters.ProfileAdapter;
import com.oracle.svm.enterprise.profiling.ContextStrings;
import com.oracle.svm.enterprise.profiling.ProfilingSamples;
import com.oracle.svm.util.LogUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.graalvm.collections.Pair;

/**
 * Base class for profiles.
 *
 * Every profile consists of the following components:
 * <ul>
 *     <li>{@link ProfilingMetadata} that is used to describe code locations in the profiled application.</li>
 *     <li>{@link ProfilingData} storing counters for every location that is stored in a metadata.</li>
 * </ul>
 */
public abstract class ProfilingBaseProfile {
    protected ProfilingData profilingData;
    protected ProfilingMetadata profilingMetadata;

    protected ProfilingBaseProfile() {
    }

    protected ProfilingBaseProfile(ProfilingMetadata metadata, ProfilingData data) {
        this.profilingMetadata = metadata;
        this.profilingData = data;
    }

    /**
     * Normalizes the profile by scaling counters so that the call counts sum up to the given value.
     *
     * @param value fixed limit to scale
     * @return this profile with normalized counters
     */
    public ProfilingBaseProfile normalize(long value) {
        // Call counts set the scale for every kind, so the relative weight between kinds is kept.
        // Example: call counts summing to 400 with value 100 give a coefficient of 0.25, which is
        // then applied to every node of every kind.
        final List<Map<String, CallingContextNode>> nodes = findAllNodesWithStringContext();
        // If the call count sum is zero, the division gives an infinite or NaN coefficient, which
        // then reaches every node.
        final double coefficient = value / (double) findSums(nodes.get(ProfileKind.CALL_COUNT.getIndex()));

        // The scaling writes into profilingData in place, so this profile changes and no copy is
        // made.
        for (Map<String, CallingContextNode> kindNode : nodes) {
            kindNode.forEach((context, node) -> node.scale(profilingData, coefficient));
        }

        return this;
    }

    /**
     * Merges current profile with the one given. We pick a metadata compatible with both profiles while counters
     * from profiles are simply added.
     *
     * @param other profile to merge current profile with
     * @return new merged profile with a union of methods in metadata (that are come from both profiles) and a sum of counters
     */
    public ProfilingBaseProfile merge(ProfilingBaseProfile other) {
        final MutableProfilingData mergedData = new MutableProfilingData();
        final MetadataBuilder builder = new MetadataBuilder();

        // Both sides share one builder and one data store, so this profile's entries are added
        // first and matching contexts from the other profile add to them rather than duplicating
        // them.
        merge0(builder, mergedData);
        other.merge0(builder, mergedData);

        // The subclass picks the concrete type of the merged profile, and neither input profile is
        // changed.
        return newInstance(builder.build(), mergedData);
    }

    /**
     * Dumps the given profile data to the passed output stream using the IPROF format. Every leaf node gets dumped
     * with its entire calling context.
     *
     * @param out output stream to dump data to
     * @throws IOException thrown when we fail to write to the output stream
     */
    public void dump(OutputStream out) throws IOException {
        // Closing the writer also closes the caller's stream.
        try (OutputStreamWriter w = new OutputStreamWriter(out)) {
            // Dump version.
            w.append("{\"version\":\"0.4.0\"");

            // Dump the types section.
            w.append(",\"types\":[");
            profilingMetadata.getTypes().write(w);

            // Dump the methods section.
            w.append("],\"methods\":[");
            profilingMetadata.getMethods().write(w);

            // Leaf node lists are indexed by each kind's index, which the lookups below rely on.
            final List<List<CallingContextNode>> leafNodes = findLeafNodes();
            // Dump different profile kinds.
            for (ProfileKind kind : ProfileKind.values()) {
                // Each array opening also closes the array before it. This is why the types
                // section opens with "[" alone and the final "]}" closes the last kind.
                w.append("],\"").append(kind.getName()).append("\":[");

                // With no sampler leaves in the metadata, the sampler section is filled from the
                // globally collected samples instead.
                if (kind.getIndex() == ProfileKind.SAMPLER.getIndex() && leafNodes.get(kind.getIndex()).isEmpty()) {
                    dumpSamples(ProfilingSamples.getSamples(), w);
                } else {
                    dump(leafNodes.get(kind.getIndex()), w);
                }
            }

            w.append("]}");
            w.flush();
        }
    }

    /**
     * Builds metadata to be used in a newly created profile. Global types and methods are taken from the profiling
     * loader and the nodes of the profile collection are loaded using the adapter provided.
     *
     * @param loader loader to load types and methods
     * @param profileCollection set of profiles to extract nodes
     * @param adapter function to adapt loaded types and methods
     * @return adapted profiling metadata
     */
    protected <T, M> ProfilingMetadata buildMetadata(ProfilingLoader<T, M> loader, ProfileCollection profileCollection, ProfileAdapter<T, M> adapter) {
        // A fresh builder is used, so the metadata holds only the global elements plus the nodes
        // loaded here.
        final MetadataBuilder builder = new MetadataBuilder();

        builder.addTypes(loader.getGlobalTypes());
        builder.addMethods(loader.getGlobalMethods());

        // Loading writes counters into profilingData, so the field must be set before this is
        // called.
        for (Map.Entry<Byte, List<ProfileEntry>> kindNode : profileCollection.getProfiles().getEntries().entrySet()) {
            loader.loadNodes(builder, profilingData, kindNode.getValue(), kindNode.getKey(), adapter);
        }

        return builder.build();
    }

    /**
     * Assimilate profiles loaded from the profile collection to be used in the currently executing image. Types and
     * methods of the collected profiles are loaded with the given loader, counters are translated with the adapter
     * and entries whose calling context refers to a method missing in the target application are dropped.
     *
     * @param loader loader used to load destination types and methods
     * @param adapter adapter to be used on post-loading stage
     * @param profileCollection profile collection to borrow profiles from
     * @param printDroppedTrees true, if we should print all the calling contexts that are dropped during assimilation
     * @param logNonMatching true, if we should report the share of entries that did not match the destination
     */
    protected static <T, M> void assimilate(ProfilingLoader<T, M> loader, ProfileAdapter<T, M> adapter, ProfileCollection profileCollection, boolean printDroppedTrees, boolean logNonMatching) {
        long overallMethods = 0;
        long matchedMethods = 0;

        final CollectedElements collected = profileCollection.getCollected();
        // Collectors.toMap throws IllegalStateException on duplicate ids, so each collected type
        // and method id must be unique.
        final Map<Integer, TypeElement> allTypes = collected.getTypes().stream().collect(Collectors.toMap(TypeElement::getId, type -> type));
        // Methods are keyed through TypeElement::getId, which compiles only because MethodElement
        // is accepted where a TypeElement is expected.
        final Map<Integer, MethodElement> allMethods = collected.getMethods().stream().collect(Collectors.toMap(TypeElement::getId, method -> method));
        final Map<Integer, T> allAdaptedTypes = loader.loadTypes(allTypes);
        final Map<Integer, M> allAdaptedMethods = loader.loadMethods(allTypes, allMethods);

        for (Map.Entry<Byte, List<ProfileEntry>> profileEntry : profileCollection.getProfiles().getEntries().entrySet()) {
            // Overall counts every entry, including entries later skipped because their total is
            // zero. Those entries therefore count as non-matching in the logged share.
            overallMethods += profileEntry.getValue().size();

            final List<ProfileEntry> assimilated = assimilate0(
                profileEntry.getValue(),
                adapter,
                allTypes,
                allAdaptedTypes,
                allMethods,
                allAdaptedMethods,
                printDroppedTrees,
                profileEntry.getKey());
            matchedMethods += assimilated.size();

            // The collection is changed in place, so later loading sees only the entries that
            // survived.
            profileEntry.setValue(assimilated);
        }

        if (logNonMatching) {
            // With no entries at all this divides zero by zero, and the printed share is NaN.
            LogUtils.info("%.2f%% of the entries from the profile file(s) did not match the target application.".formatted((1.0f - (float) matchedMethods / overallMethods) * 100.0f));
        }
    }

    // Overridden in runtime and Native Image Configure profile.
    protected abstract ProfilingBaseProfile newInstance(ProfilingMetadata metadata, MutableProfilingData data);

    // Internal utility methods to dump profile trees.

    private void dump(List<CallingContextNode> nodes, OutputStreamWriter w) throws IOException {
        String delimiter = "";
        for (CallingContextNode node : nodes) {
            // The context string is built even for nodes that are then skipped because their total
            // is zero.
            final String context = makeContext(node);
            final CountAggregator kindCounter = node.getKind();
            final long[] data = node.counts(profilingData);

            // Nodes whose total is zero are left out. The delimiter changes only after the first
            // written entry, so no leading comma appears.
            if (kindCounter.total(data) > 0) {
                w.append(delimiter);
                w.append("{\"ctx\":\"").append(context).append("\",");
                dump(w, data);
                w.append("}");
                delimiter = ",";
            }
        }
        w.flush();
    }

    private static String makeContext(CallingContextNode node) {
        final StringBuilder res = new StringBuilder();
        CallingContext cur = node;

        // The walk goes from the leaf up to the root and prepends each step, so the output reads
        // root first. Example: root 5:0 with leaf 7:3 gives "5:0<7:3".
        do {
            final CodePosition pos = cur.getPosition();
            // Each insert goes at the front, so they run in reverse order to produce
            // "methodId:bci".
            res.insert(0, pos.getBci()).insert(0, ":").insert(0, pos.getMethodId());
            // The root has no parent, so no "<" is put before it.
            if (cur.getParent() != null) {
                res.insert(0, "<");
            }
            cur = cur.getParent();
        } while (cur != null);

        return res.toString();
    }

    private static void dumpSamples(Map<String, long[]> samples, OutputStreamWriter w) throws IOException {
        String delimiter = "";
        final CountAggregator samplingCounter = ProfileKind.SAMPLER.getCounter();
        for (Map.Entry<String, long[]> kindContext : samples.entrySet()) {
            final String context = kindContext.getKey();
            final long[] counts = kindContext.getValue();

            // Contexts with a zero sampler total are skipped, the same way as in the node dump.
            if (samplingCounter.total(counts) > 0) {
                w.append(delimiter);
                w.append("{\"ctx\":\"").append(context).append("\",");
                dump(w, counts);
                w.append("}");
                delimiter = ",";
            }
        }
        w.flush();
    }

    private static void dump(OutputStreamWriter w, long[] counts) throws IOException {
        w.append("\"records\":[");
        // Counts are written comma separated with no trailing comma. An empty array gives
        // "records":[].
        for (int i = 0; i < counts.length; i++) {
            w.append(Long.toString(counts[i]));
            if (i < counts.length - 1) {
                w.append(",");
            }
        }
        w.append("]");
        w.flush();
    }

    /**
     * Internal utility method. Sums up all counters stored in every tree in a context-profile {@link Map}.
     *
     * @param data context-profile map
     * @return total sum of all counters in a map
     */
    private long findSums(Map<String, CallingContextNode> data) {
        long res = 0;
        for (CallingContextNode node : data.values()) {
            // This sum can overflow a long without any check.
            res += node.sum(profilingData);
        }
        return res;
    }

    // Internal utility methods to perform a profile merge.

    /**
     * Merges current profile entries into a new merged metadata and new counters. Wrapper over {@code mergeTypes}
     * and {@code mergeNodes}. We use the same metadata builder here, meaning we'll be merging every type and method
     * either from a current profile or from a profile given by the user. The same works for counters.
     *
     * @param builder builder to add types, methods from current and user profile
     * @param mergedData an object to store merged counters in
     */
    private void merge0(MetadataBuilder builder, ProfilingData mergedData) {
        // Types and methods are added before the nodes, which refer to them by id.
        mergeTypes(builder);
        mergeNodes(builder, mergedData);
    }

    /**
     * Merges metadata from the current profile with metadata from a profile being added.
     *
     * @param builder builder to add types, methods from current and user profile
     */
    private void mergeTypes(MetadataBuilder builder) {
        builder.addTypes(profilingMetadata.getTypes());
        builder.addMethods(profilingMetadata.getMethods());
    }

    /**
     * Merges existing counters with counters from a user profile. If there is no such calling context
     * in an existing builder, we create a new one. If calling context already exists in a builder, which means it was
     * used in both profiles, we simply add the counters to the existing node.
     *
     * @param builder builder to add merged calling context and counters to
     * @param data storage for all counters
     */
    private void mergeNodes(MetadataBuilder builder, ProfilingData data) {
        // Contexts are keyed by their position list, so the same path coming from both profiles
        // ends up as the same builder entry.
        for (Map<List<CodePosition<?>>, CallingContextNode> allNodes : findAllNodes()) {
            for (Map.Entry<List<CodePosition<?>>, CallingContextNode> kindNode : allNodes.entrySet()) {
                final CallingContextNode node = kindNode.getValue();
                final long[] counts = node.counts(profilingData);

                final List<CodePosition<?>> path = kindNode.getKey();
                final byte kind = ProfileKind.idOf(node.getKind());

                final ContextEntry entry = builder.lookup(path);
                final CallingContext mergedNode = entry.getNode();

                // Counts are added only when the existing entry is a counter-holding node.
                // Otherwise new storage is allocated and copied, and the path is registered with
                // that slot.
                if (entry.isExisting() && mergedNode instanceof CallingContextNode callingContextNode) {
                    callingContextNode.addCounts(data, counts);
                } else {
                    final int position = data.allocate(counts.length, false);
                    data.store(position, counts);
                    builder.add(path, kind, position, false);
                }
            }
        }
    }

    // Internal utility methods to assimilate profile entries.

    /**
     * Assimilates profiles with the calling context given recording the ones that actually can be interpreted in
     * the new state of the original application.
     *
     * @param elements list of profile entries to be assimilated to new method hierarchy
     * @param adapter adapter used to translate counters and method ids
     * @param allTypes set of all types the application used
     * @param allAdaptedTypes set of types to be used as destination in the new context
     * @param allMethods set of all methods used by application
     * @param allAdaptedMethods set of methods to be used as a destination in the new context
     * @param printDroppedContexts true, if we need to print all dropped calling contexts along with method labels
     * @param kind a kind of the currently adapted nodes
     * @return list of assimilated entries
     */
    private static <T, M> List<ProfileEntry> assimilate0(
        List<ProfileEntry> elements, ProfileAdapter<T, M> adapter,
        Map<Integer, TypeElement> allTypes, Map<Integer, T> allAdaptedTypes,
        Map<Integer, MethodElement> allMethods, Map<Integer, M> allAdaptedMethods,
        boolean printDroppedContexts,
        byte kind
    ) {
        final List<ProfileEntry> assimilated = new ArrayList<>();
        final ProfileKind profileKind = ProfileKind.fromIndex(kind);

        for (ProfileEntry p : elements) {
            // Counts are translated before the zero test, so the test sees the adapted values. The
            // entry is changed even if it is later dropped.
            p.setCounts(profileKind.getCounter().translate(p.getCounts(), adapter, allAdaptedTypes));

            // Ignore call sites that are never reached.
            if (profileKind.getCounter().total(p.getCounts()) > 0) {
                // Verifies a given context entry is viable against a given adapter and metadata.
                if (checkCallingContext(p, adapter, allAdaptedMethods)) {
                    assimilated.add(p);
                } else if (printDroppedContexts) {
                    printDroppedContexts(p.getContext(), profileKind.getName(), allTypes, allMethods, allAdaptedMethods);
                }
            }
        }

        return assimilated;
    }

    /**
     * Verifies that a calling context in the profilingData entry is valid for a given adapter and adapted
     * method map. All methods the given calling context uses should be present in allAdaptedMethods. All
     * methods in the calling context are then translated into the destination method id and the original context
     * is updated with a merged value of translated method ids and bci values.
     *
     * @param profilingData profile entry to verify
     * @param adapter adapter to used to translate method ids and check if adaptation is applicable
     * @param allAdaptedMethods set of adapted method ids, these are used to verify calling contexts in profilingData
     * @return true, if calling context of the profilingData entry is viable against adapter and metadata given
     */
    private static <T, M> boolean checkCallingContext(ProfileEntry profilingData,
                                                     ProfileAdapter<T, M> adapter, Map<Integer, M> allAdaptedMethods) {
        List<String> adaptedContexts = new ArrayList<>();
        // Frames are checked in order, and the first unmapped method rejects the whole context.
        for (String context : ContextStrings.split(profilingData.getContext())) {
            Pair<Integer, Integer> pair = ContextStrings.parse(context);
            int methodId = 0;
            // Method id 0 is passed through as 0 without any lookup.
            if (pair.getLeft() != 0) {
                var adaptedMethod = allAdaptedMethods.get(pair.getLeft());
                if (adaptedMethod == null) {
                    return false;
                }
                methodId = adapter.getId(adaptedMethod);
            }
            adaptedContexts.add(ContextStrings.format(methodId, pair.getRight()));
        }
        // The context is rewritten only after every frame has mapped, so a rejected entry keeps
        // its original context.
        profilingData.setContext(String.join("<", adaptedContexts));
        return true;
    }

    /**
     * Prints out every calling context dropped during adaptation, marking missing methods.
     *
     * @param context original calling context
     * @param kindName profile kind name
     * @param allTypes all types the original method hierarchy used
     * @param allMethods all methods the original method hierarchy used
     * @param allAdaptedMethods all methods the method hierarchy under adaptation uses
     */
    private static <M> void printDroppedContexts(String context,
                                                 String kindName,
                                                 Map<Integer, TypeElement> allTypes,
                                                 Map<Integer, MethodElement> allMethods,
                                                 Map<Integer, M> allAdaptedMethods) {
        StringBuilder builder = new StringBuilder();
        boolean first = true;
        for (String ctx : ContextStrings.split(context)) {
            if (first) {
                first = false;
            } else {
                builder.append("<-");
            }
            Pair<Integer, Integer> pair = ContextStrings.parse(ctx);
            var mid = pair.getLeft();
            // This assumes every id in the context exists in the collected methods and types. Any
            // missing id fails with a NullPointerException.
            var method = allMethods.get(mid);
            // Only the first type id names the method's owner in the message.
            var type = allTypes.get(method.getTypeIds()[0]);
            String errorMid = allAdaptedMethods.get(mid) == null ? "*" : "";
            builder.append(type.getName()).append("#").append(method.getName()).append(':').append(pair.getRight()).append(errorMid);
        }
        LogUtils.warning("Dropping calling-context for %s (* missing method) %s.".formatted(kindName, builder.toString()));
    }

    // Internal utility methods to aggregate nodes from a profiling metadata.

    /**
     * Aggregates context-profile maps for every profile kind, keyed by the list of code positions that form
     * the calling context.
     *
     * @return list of context-profile maps
     */
    private List<Map<List<CodePosition<?>>, CallingContextNode>> findAllNodes() {
        return profilingMetadata.aggregate(
            (list, position) -> {
                // The list is copied for every step so that paths sharing a prefix never alias
                // each other's keys.
                final List<CodePosition<?>> copy = new ArrayList<>(list);
                copy.add(position);
                return copy;
            }, ArrayList::new);
    }

    /**
     * Aggregates context-profile maps for every profile kind, keyed by the calling context string.
     *
     * @return list of context-to-profile maps
     */
    private List<Map<String, CallingContextNode>> findAllNodesWithStringContext() {
        return profilingMetadata.aggregate(
            (str, pos) -> {
                final String posString = ContextStrings.format(pos.getMethodId(), pos.getBci());
                // The root position has no "<" before it. This matches the format used in the
                // dump.
                return str.isEmpty() ? posString : str + "<" + posString;
            },
            () -> "");
    }

    /**
     * Finds all leaf calling context nodes and splits them by profiling kind.
     *
     * @return list of leaf calling contexts, indexed by profiling kind
     */
    private List<List<CallingContextNode>> findLeafNodes() {
        return profilingMetadata.findLeafNodes();
    }
}
