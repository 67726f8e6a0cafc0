package com.oracle.svm.enterprise.profiling.profiles;

import com.oracle.svm.enterprise.profiling.collect.ElementLists;
import com.oracle.svm.enterprise.profiling.collect.ProfileDocument;
import com.oracle.svm.enterprise.profiling.collect.RecordBlock;
import com.oracle.svm.enterprise.profiling.data.CounterStore;
import com.oracle.svm.enterprise.profiling.data.ListCounterStore;
import com.oracle.svm.enterprise.profiling.kinds.ProfileKindCodec;
import com.oracle.svm.enterprise.profiling.kinds.ProfilingKind;
import com.oracle.svm.enterprise.profiling.loaders.ProfilingLoader;
import com.oracle.svm.enterprise.profiling.metadata.ProfilingMetadataView;
import com.oracle.svm.enterprise.profiling.metadata.ProfilingMetadata;
import com.oracle.svm.enterprise.profiling.metadata.cctree.CallContextLeaf;
import com.oracle.svm.enterprise.profiling.metadata.cctree.CallContextLookup;
import com.oracle.svm.enterprise.profiling.metadata.cctree.CallContextNode;
import com.oracle.svm.enterprise.profiling.metadata.codepositions.CodePosition2;
import com.oracle.svm.enterprise.profiling.metadata.elements.NamedElement;
import com.oracle.svm.enterprise.profiling.metadata.elements.SignedElement;
import com.oracle.svm.enterprise.profiling.adapters.Converter;
import com.oracle.svm.enterprise.profiling.ProfilingJFRSampler;
import com.oracle.svm.enterprise.profiling.ProfilingSupport;
import com.oracle.svm.util.LogUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import jdk.graal.compiler.util.json.JsonBuilder;
import jdk.graal.compiler.util.json.JsonWriter;

import org.graalvm.collections.Pair;
import org.graalvm.nativeimage.ImageSingletons;

/**
 * (1) Base class for all sorts of profilers. (2) Stores handles to its metadata ({@link #profilingMetadata})
 * and data ({@link #profilingData}) structures. (3) Provides basic service functions for tasks such as
 * metadata construction, profile assimilation in standard profile flow as well as profile dumping.
 */
public abstract class ProfilingBaseProfile {

    protected ProfilingMetadataView profilingMetadata;
    protected CounterStore profilingData;

    protected ProfilingBaseProfile() {
    }

    protected ProfilingBaseProfile(ProfilingMetadataView profilingMetadata, CounterStore profilingData) {
        this.profilingMetadata = profilingMetadata;
        this.profilingData = profilingData;
    }

    /**
     * Assimilates a deserialized profile: loads the global types and methods through the
     * {@link ProfilingLoader}, converts the records of each profiling kind with the
     * {@link Converter} and drops records whose calling context refers to methods that could not
     * be loaded.
     */
    protected <T, M> void assimilate(ProfilingLoader<T, M> loader,
                                     Converter<T, M> objectIdConverter,
                                     ProfileDocument deserializedProfileDocument,
                                     boolean verbose,
                                     boolean throwOnMissing) {
        long oldRecords = 0L;
        long newRecords = 0L;

        ElementLists elementLists = deserializedProfileDocument.getElementLists();
        // Collectors.toMap throws IllegalStateException on duplicate IDs, so each type and method
        // ID must be unique within the document.
        Map<Integer, NamedElement> elementTypes = elementLists.getTypes().stream().collect(Collectors.toMap(NamedElement::getId, v -> v));
        Map<Integer, SignedElement> elementMethods = elementLists.getMethods().stream().collect(Collectors.toMap(NamedElement::getId, v -> v));

        Map<Integer, T> globalTypes = loader.loadTypes(elementTypes);
        Map<Integer, M> globalMethods = loader.loadMethods(elementTypes, elementMethods);

        // The asMap view is written back through setValue, so the document's record lists are
        // replaced in place with the translated ones.
        Map<Byte, List<RecordBlock>> recordsByCode = deserializedProfileDocument.getRecordsByKind().getRecordsByKind();
        for (Map.Entry<Byte, List<RecordBlock>> record : recordsByCode.entrySet()) {
            oldRecords += record.getValue().size();
            byte code = record.getKey().byteValue();
            List<RecordBlock> translated = assimilate0(record.getValue(), objectIdConverter,
                            elementTypes, globalTypes, elementMethods, globalMethods,
                            verbose, code);
            newRecords += translated.size();
            record.setValue(translated);
        }

        // The quality update compares kept and read records over all kinds, e.g. 80 kept of 100
        // read; it runs only when throwOnMissing is set.
        if (throwOnMissing) {
            updateProfileQuality(newRecords, oldRecords);
        }
    }

    protected void updateProfileQuality(long newRecords, long oldRecords) {
        // No-op by default.
    }

    /**
     * Uses the {@link ProfilingLoader} and {@link Converter} to build the metadata tree of the
     * deserialized profile document.
     */
    protected <T, M> ProfilingMetadataView buildMetadata(ProfilingLoader<T, M> loader,
                                                         ProfileDocument deserializedProfileDocument,
                                                         Converter<T, M> objectIdConverter) {
        ProfilingMetadata tree = new ProfilingMetadata();
        tree.addGlobalTypes(loader.getGlobalTypes());
        tree.addGlobalMethods(loader.getGlobalMethods());

        Map<Byte, List<RecordBlock>> recordsByCode = deserializedProfileDocument.getRecordsByKind().getRecordsByKind();
        for (Map.Entry<Byte, List<RecordBlock>> record : recordsByCode.entrySet()) {
            // Counters for the loaded nodes go into this profile's own profilingData, so it must
            // be set before buildMetadata is called.
            loader.loadNodes(tree, profilingData, record.getValue(), record.getKey(), objectIdConverter);
        }
        return tree.createView();
    }

    protected abstract ProfilingBaseProfile newInstance(ProfilingMetadataView profilingMetadata, ListCounterStore profilingData);

    /**
     * Normalizes the profile against the given number of ticks, using the sum of the call counts
     * as the reference.
     */
    public ProfilingBaseProfile normalize(long ticks) {
        List<Map<String, CallContextLeaf>> stringNodes = findAllNodesWithStringContext();
        // The list is indexed by kind code, so codes must be dense list indices. Example: 1000
        // ticks over a call-count sum of 250 gives a factor of 4.0. A zero sum gives an infinite
        // or NaN factor.
        double normalizationFactor = ticks / (double) findSums(stringNodes.get(ProfilingKind.CALL_COUNT.getCode()));
        // Every kind is scaled by the call-count factor, not only the call-count records.
        for (Map<String, CallContextLeaf> record : stringNodes) {
            record.forEach((k, v) -> v.addValue(profilingData, normalizationFactor));
        }
        return this;
    }

    /**
     * Merges the profile with another profile. Copies the existing metadata and data structures and
     * creates a new profile copy.
     */
    public ProfilingBaseProfile merge(ProfilingBaseProfile other) {
        ListCounterStore dataCopy = new ListCounterStore();
        ProfilingMetadata metadataCopy = new ProfilingMetadata();
        // This profile is merged first, then the other. Where both hold a leaf at the same
        // context, setCounters on the existing leaf gets the other's counters.
        merge0(metadataCopy, dataCopy);
        other.merge0(metadataCopy, dataCopy);
        return newInstance(metadataCopy.createView(), dataCopy);
    }

    /**
     * Streaming-based serialization implementation.
     */
    public void dump(OutputStream out) throws IOException {
        // Both writers are closed in reverse order, closing the JSON object before the stream;
        // closing the PrintWriter also closes out.
        try (JsonWriter writer = new JsonWriter(new PrintWriter(out));
             JsonBuilder.ObjectBuilder objectBuilder = writer.objectBuilder()) {

            objectBuilder.append("version", "0.4.0");

            try (JsonBuilder.ArrayBuilder allTypes = objectBuilder.append("types").array()) {
                profilingMetadata.getGlobalTypes().writeJson(allTypes);
            }
            try (JsonBuilder.ArrayBuilder allMethods = objectBuilder.append("methods").array()) {
                profilingMetadata.getGlobalMethods().writeJson(allMethods);
            }

            List<List<CallContextLeaf>> leafNodes = findLeafNodes();
            for (ProfilingKind code : ProfilingKind.values()) {
                try (JsonBuilder.ArrayBuilder allRecords = objectBuilder.append(code.getName()).array()) {
                    // Sampler records come from the metadata tree when it has any; only when that
                    // list is empty are live samples taken from ProfilingJFRSampler, and only if that
                    // singleton is registered.
                    if (code.getCode() == ProfilingKind.SAMPLER.getCode() && leafNodes.get(code.getCode()).isEmpty()) {
                        if (ImageSingletons.contains(ProfilingJFRSampler.class)) {
                            dumpSamples(ProfilingJFRSampler.singleton().getSamples(), allRecords);
                        }
                    } else {
                        dump(leafNodes.get(code.getCode()), allRecords);
                    }
                }
            }
        }
    }

    /**
     * Dumps all nodes of a profile in a json stream.
     */
    private void dump(List<CallContextLeaf> nodes, JsonBuilder.ArrayBuilder rootBuilder) throws IOException {
        for (CallContextLeaf node : nodes) {
            String ctxString = makeContext(node);
            ProfileKindCodec codec = node.getKind();
            long[] counters = node.getCounters(profilingData);
            // Records whose counters total zero are left out of the dump.
            if (codec.total(counters) > 0L) {
                dumpRecords(rootBuilder.nextEntry(), ctxString, counters);
            }
        }
    }

    /**
     * Constructs the calling-context string.
     */
    private static String makeContext(CallContextLeaf node) {
        StringBuilder builder = new StringBuilder();
        CallContextNode iterator = node;
        do {
            CodePosition2<?> p = iterator.getPosition();
            // Frames are prepended, so the leaf ends up last. Example: root m1 at BCI 3 and leaf
            // m2 at BCI 7 give "m1:3<m2:7".
            builder.insert(0, p.getBCI()).insert(0, ":").insert(0, p.getMethod());
            // A "<" goes before every frame but the root, so the string neither starts nor ends
            // with a separator.
            if (iterator.getParent() != null) {
                builder.insert(0, "<");
            }
            iterator = iterator.getParent();
        } while (iterator != null);
        return builder.toString();
    }

    /**
     * Iterates over all samples from <code>sampler</code> and converts them to JSON format used in the profile file.
     */
    private static void dumpSamples(Map<String, long[]> sampler, JsonBuilder.ArrayBuilder rootBuilder) throws IOException {
        ProfileKindCodec codec = ProfilingKind.SAMPLER.getCodec();
        for (var entry : sampler.entrySet()) {
            String ctx = entry.getKey();
            long[] counts = entry.getValue();
            if (codec.total(counts) > 0L) {
                dumpRecords(rootBuilder.nextEntry(), ctx, counts);
            }
        }
    }

    /**
     * Converts a calling context string and array of profiling counters into JSON record.
     */
    private static void dumpRecords(JsonBuilder.ValueBuilder recordBuilder, String ctx, long[] counts) throws IOException {
        try (JsonBuilder.ObjectBuilder recordsObject = recordBuilder.object()) {
            recordsObject.append("ctx", ctx);
            try (JsonBuilder.ArrayBuilder array = recordsObject.append("records").array()) {
                for (long count : counts) {
                    array.append(count);
                }
            }
        }
    }

    /**
     * Sums the counters of all nodes in the map.
     */
    private long findSums(Map<String, CallContextLeaf> stringNodes) {
        long sampleSum = 0;
        for (CallContextLeaf value : stringNodes.values()) {
            sampleSum += value.sumCounters(profilingData);
        }
        return sampleSum;
    }

    private void merge0(ProfilingMetadata metadataCopy, CounterStore dataCopy) {
        mergeTypes(metadataCopy);
        mergeNodes(metadataCopy, dataCopy);
    }

    /**
     * Adds the global types and methods to the copy of profile metadata.
     */
    private void mergeTypes(ProfilingMetadata metadataCopy) {
        metadataCopy.addGlobalTypes(profilingMetadata.getGlobalTypes());
        metadataCopy.addGlobalMethods(profilingMetadata.getGlobalMethods());
    }

    /**
     * Iterates over all nodes by {@link #findAllNodes}. If the copy of the profile metadata already
     * has a leaf at the same calling context, the counters are handed to that leaf; otherwise new
     * counters are allocated in the data copy and the calling context is added to the metadata copy.
     */
    private void mergeNodes(ProfilingMetadata metadataCopy, CounterStore dataCopy) {
        for (Map<List<CodePosition2<?>>, CallContextLeaf> records : findAllNodes()) {
            for (Map.Entry<List<CodePosition2<?>>, CallContextLeaf> e : records.entrySet()) {
                CallContextLeaf leaf = e.getValue();
                long[] leafCounters = leaf.getCounters(profilingData);
                List<CodePosition2<?>> positions = e.getKey();
                byte code = ProfilingKind.codeOf(leaf.getKind());

                CallContextLookup lookup = metadataCopy.find(positions);
                CallContextNode copyLeaf = lookup.getNode();
                // A found node that is not a leaf gets fresh counters and a new calling context,
                // like a missing one.
                if (lookup.isFound() && copyLeaf instanceof CallContextLeaf theLeaf) {
                    theLeaf.setCounters(dataCopy, leafCounters);
                } else {
                    // The counter slot is sized to the source leaf, so leaves of the same kind
                    // need not have equal counter lengths here.
                    int index = dataCopy.allocate(leafCounters.length);
                    dataCopy.setCounts(index, leafCounters);
                    metadataCopy.addCallingContext(positions, code, index);
                }
            }
        }
    }

    /**
     * Converts the records of one profiling kind to the IDs of the loaded types and keeps those
     * with non-zero counts whose calling context could be resolved. Dropped contexts are reported
     * when <code>verbose</code> is set.
     */
    private static <T, M> List<RecordBlock> assimilate0(List<RecordBlock> source,
                                                        Converter<T, M> objectIdLookup,

                                                        Map<Integer, NamedElement> elementTypes,
                                                        Map<Integer, T> globalTypes,
                                                        Map<Integer, SignedElement> elementMethods,
                                                        Map<Integer, M> globalMethods,

                                                        boolean verbose,
                                                        byte code) {
        List<RecordBlock> translated = new ArrayList<>();
        ProfilingKind kind = ProfilingKind.fromCode(code);
        for (RecordBlock record : source) {
            // Records are translated before totals are taken, so the zero-count check sees the
            // translated counters.
            record.setRecords(kind.getCodec().translateRecords(record.getRecords(), objectIdLookup, globalTypes));

            long records = kind.getCodec().total(record.getRecords());
            // Zero-count records are dropped silently, even in verbose mode; only unresolved
            // contexts are reported.
            if (records > 0L) {
                if (checkCallingContext(record, objectIdLookup, globalMethods)) {
                    translated.add(record);
                } else {
                    if (verbose) {
                        printDroppedContexts(record.getCtx(), kind.getName(), elementTypes, elementMethods, globalMethods);
                    }
                }
            }
        }
        return translated;
    }

    /**
     * Rewrites the calling context of the record with the IDs of the loaded methods. Returns
     * false if a method of the context could not be loaded.
     */
    private static <T, M> boolean checkCallingContext(RecordBlock record,
                                                      Converter<T, M> objectIdLookup,
                                                      Map<Integer, M> globalMethods) {
        List<String> parsedFrames = new ArrayList<>();
        String[] split = ProfilingSupport.splitFrames(record.getCtx());
        for (String position : split) {
            Pair<Integer, Integer> parse = ProfilingSupport.parsePosition(position);
            int cctMethodId = 0;
            // Method ID 0 is kept as 0 without lookup, so such frames never cause a record to be
            // dropped.
            if (parse.getLeft() != 0) {
                M method = globalMethods.get(parse.getLeft());
                if (method == null) {
                    // One unresolved frame drops the whole record, and the context string is left
                    // unchanged.
                    return false;
                }
                cctMethodId = objectIdLookup.mToInt(method);
            }
            String frame = ProfilingSupport.formatPosition(cctMethodId, parse.getRight());
            parsedFrames.add(frame);
        }
        // The context is rebuilt with "<" and the loaded method IDs, matching the format
        // makeContext writes.
        record.setCtx(String.join("<", parsedFrames));
        return true;
    }

    /**
     * Logs a warning with the dropped calling context, naming its types and methods where known
     * and marking methods that could not be loaded with '?'.
     */
    private static <M> void printDroppedContexts(String ctx, String kindName, Map<Integer, NamedElement> elementTypes, Map<Integer, SignedElement> elementMethods, Map<Integer, M> globalMethods) {
        StringBuilder builder = new StringBuilder();
        boolean first = true;
        for (String position : ProfilingSupport.splitFrames(ctx)) {
            if (first) {
                first = false;
            } else {
                builder.append("<-");
            }

            Pair<Integer, Integer> parse = ProfilingSupport.parsePosition(position);
            Integer methodId = parse.getLeft();

            // The method name might have successfully recreated, but not the type name.
            SignedElement m = elementMethods.get(methodId);
            String typeName = "unknown type";
            String methodName = "unknown method";
            if (m != null) {
                methodName = m.getName();
                // The type is looked up through the first entry of the method signature.
                NamedElement t = elementTypes.get(m.getSignature()[0]);
                if (t != null) {
                    typeName = t.getName();
                }
            }
            // "?" marks methods that have a name in the document but failed to load.
            String qCheck = globalMethods.get(methodId) == null ? "?" : "";

            builder.append(typeName).append("#").append(methodName).append(':').append(parse.getRight()).append(qCheck);
        }
        LogUtils.warning("Dropping calling-context for %s (? missing method) %s.".formatted(kindName, builder.toString()));
    }

    /**
     * Iterates over metadata tree and constructs list of maps (one map for each
     * <code>ProfilingKind</code>.
     */
    private List<Map<List<CodePosition2<?>>, CallContextLeaf>> findAllNodes() {
        return profilingMetadata.foldByKind((ctx, c) -> {
            // Each level copies the list, so every leaf keeps its own full position path.
            List<CodePosition2<?>> copy = new ArrayList<>(ctx);
            copy.add(c);
            return copy;
        }, ArrayList::new);
    }

    /**
     * Iterates over metadata tree and constructs list of maps (one map for each
     * <code>ProfilingKind</code>. Each maps uses human-readable representation of calling
     * context instead of list of <code>CodePosition2</code>'s.
     */
    private List<Map<String, CallContextLeaf>> findAllNodesWithStringContext() {
        return profilingMetadata.foldByKind((ctx, c) -> {
            String currentCtx = ProfilingSupport.formatPosition(c.getMethod(), c.getBCI());
            // The empty string is the root accumulator, so the top frame gets no leading "<".
            if (ctx.isEmpty()) {
                return currentCtx;
            } else {
                return ctx + "<" + currentCtx;
            }
        }, () -> "");
    }

    private List<List<CallContextLeaf>> findLeafNodes() {
        return profilingMetadata.findLeafNodes();
    }
}
