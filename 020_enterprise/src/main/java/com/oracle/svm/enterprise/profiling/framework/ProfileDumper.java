/*
 * Writes profiling data as one JSON object whose sections come in a fixed order: the version
 * string, the type and method tables, the counter arrays, and then the sampled contexts. The
 * counter sections walk the calling-context forest from the metadata. Each emitted record pairs a
 * "ctx" key with a "records" array, and contexts whose counters are all zero are left out.
 * dumpToFile writes under a single process-wide lock into a temp file in the target's directory
 * and then moves that file onto the target. The Experimental subclass adds instanceof profiles and
 * tags the version, and parseCallingContext reads a key back.
 */
package com.oracle.svm.enterprise.profiling.framework;

import com.oracle.svm.core.option.RuntimeOptionKey;
import com.oracle.svm.enterprise.profiling.framework.collection.CallingContext;
import com.oracle.svm.enterprise.profiling.framework.collection.CallingContextForest;
import com.oracle.svm.enterprise.profiling.framework.collection.CodePosition;
import com.oracle.svm.enterprise.profiling.framework.collection.PrefixTree;
import com.oracle.svm.util.LogUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import jdk.graal.compiler.util.json.JsonBuilder;
import jdk.graal.compiler.util.json.JsonWriter;

/**
 * JSON-based IPROF-formatted dump of instrumentation data, {@link Metadata analysis metadata}, and
 * {@link SamplingData sampling data}.
 *
 * If {@link ProfileDumper.Options#ProfilesIncludeException} is set to <code>true</code> and
 * exception is thrown during serialization, exception's content is appended to the IPROF file.
 * Useful for debugging issues when serialization failure (which occurs in shutdown hooks) is the
 * most obstructional in discovering original issue (possibly during profiled execution or analysis
 * metadata collection) .
 */
public class ProfileDumper {
    public static final int CURRENT_MAJOR_VERSION = 1;
    public static final int CURRENT_MINOR_VERSION = 0;
    public static final int CURRENT_PATCH_VERSION = 0;
    public static final String VERSION_DELIMITER = ".";
    /**
     * Evaluates to "1.0.0"; the experimental subclass appends a suffix to this string.
     */
    public static final String CURRENT_VERSION = CURRENT_MAJOR_VERSION + VERSION_DELIMITER + CURRENT_MINOR_VERSION + VERSION_DELIMITER + CURRENT_PATCH_VERSION;
    /**
     * Separates positions in a context key; keys list the callee position first, e.g. "12:3<7:40".
     */
    public static final String KEY_CHAIN_DELIMITER = "<";
    public static final String KEY_ELEM_DELIMITER = ":";

    /**
     * RECORDS and CTX are the two keys that every profile record object carries.
     */
    public static final String RECORDS = "records";
    public static final String CTX = "ctx";

    public static final String VERSION = "version";
    public static final String ID = "id";
    public static final String NAME = "name";
    public static final String SIGNATURE = "signature";

    public static final String TYPES = "types";
    public static final String METHODS = "methods";
    public static final String CALL_COUNT_PROFILES = "callCountProfiles";
    public static final String CONDITIONAL_PROFILES = "conditionalProfiles";
    public static final String VIRTUAL_INVOKE_PROFILES = "virtualInvokeProfiles";
    public static final String INSTANCE_OF_PROFILES = "instanceOfProfiles";

    public static final String MONITOR_PROFILES = "monitorProfiles";
    public static final String SAMPLING_PROFILES = "samplingProfiles";

    /**
     * Fixed ctx of the single monitor record, because monitor counts are kept per type and not per
     * calling context.
     */
    public static final String MONITOR_CONTEXT = "0:0";
    public static final String PROFILES_DUMP_FILE_EXTENSION = ".iprof";

    /**
     * Protected so the experimental subclass can read the forest and the counter storage.
     */
    protected final DumpableData data;

    /**
     * When true, any throwable raised by dumpIprof is also written as text after whatever JSON was
     * already emitted.
     */
    private final boolean serializeThrowable;

    /**
     * Applied only to method IDs in sampling contexts; the counter sections write raw method IDs
     * through toString(CallingContext).
     */
    private final Function<Integer, Integer> toAnalysisMethodId;
    /**
     * Holder whose single instance is the monitor for every dumpToFile call, whichever dumper is
     * passed, so two dumps never write or move at the same time.
     */
    private static final class DumpingLock {
        private static final DumpingLock INSTANCE = new DumpingLock();
    }

    /**
     * Never throws for I/O or serialization failures: they are caught and only their message goes
     * to stderr. The temp file is created in the target's parent directory so that the final move
     * stays on the same file system, where an atomic rename is possible.
     */
    public static void dumpToFile(ProfileDumper dumper, Path profilePath, boolean verbose) {
        Objects.requireNonNull(profilePath);

        synchronized (DumpingLock.INSTANCE) {
            var dumpStartNanos = System.nanoTime();
            // The nanoTime prefix only eases identification; createTempFile itself adds a unique
            // part to the name.
            final var tempFilePrefix = String.format("profile-%d", dumpStartNanos);
            try {
                final Path tempFilePath = Files.createTempFile(profilePath.toAbsolutePath().getParent(),
                        tempFilePrefix, PROFILES_DUMP_FILE_EXTENSION);
                // The writer is closed, and therefore flushed, before the move, so the file that
                // is moved holds the complete output.
                try (final var dumpOut = new OutputStreamWriter(new FileOutputStream(tempFilePath.toFile()))) {
                    dumper.dumpIprof(dumpOut);
                }
                tryAtomicMove(tempFilePath, profilePath);
            } catch (Exception ex) {
                System.err.printf("[PGO] Error during profile writing: %s%n", ex.getMessage());
            } finally {
                // This sits in finally, so the timing line is printed even when writing failed.
                if (verbose) {
                    System.err.printf("[PGO] dumped profile to %s in %dms%n", profilePath,
                            TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - dumpStartNanos));
                }
            }
        }
    }

    /**
     * Builds the base-format dumper; the instanceof variant is built through its own public
     * constructor.
     */
    public static ProfileDumper createDefault(DumpableData data, Function<Integer, Integer> toAnalysisMethodId, boolean serializeThrowable) {
        return new ProfileDumper(data, toAnalysisMethodId, serializeThrowable);
    }

    private ProfileDumper(DumpableData data, Function<Integer, Integer> toAnalysisMethodId, boolean serializeThrowable) {
        this.data = Objects.requireNonNull(data);
        this.toAnalysisMethodId = Objects.requireNonNull(toAnalysisMethodId);
        this.serializeThrowable = serializeThrowable;
    }

    /**
     * Section order here fixes the key order of the JSON. Closing the builder closes the top-level
     * object. On any throwable, the throwable text is optionally appended to the same writer, and
     * the throwable is then rethrown unchanged. A serialization failure therefore leaves a
     * truncated JSON file.
     */
    public void dumpIprof(OutputStreamWriter out) throws IOException {
        try {
            try (final var builder = new JsonWriter(out).objectBuilder()) {
                dumpVersion(builder);
                dumpTypes(builder);
                dumpMethods(builder);
                dumpCounters(builder);
                dumpSamples(builder);
            }
        } catch (Throwable t) {
            if (serializeThrowable) {
                dumpThrowable(t, out);
            }
            throw t;
        }
    }

    /**
     * Output layout: two line separators, the message directly followed by the class with no
     * separator between them, two more separators, and then one stack frame per line. A null
     * message is appended as "null" by Writer.append.
     */
    private static void dumpThrowable(Throwable t, OutputStreamWriter out) throws IOException {
        out.append(System.lineSeparator());
        out.append(System.lineSeparator());

        out.append(t.getMessage());
        out.append(String.valueOf(t.getClass()));
        out.append(System.lineSeparator());
        out.append(System.lineSeparator());

        StackTraceElement[] stackTrace = t.getStackTrace();
        for (final StackTraceElement e : stackTrace) {
            out.append(e.toString());
            out.append(System.lineSeparator());
        }
    }

    /**
     * Visits the sample prefix tree top-down. The stored value, named bci here, is written only
     * when it is positive, so nodes holding zero are skipped.
     */
    private void dumpSamples(JsonBuilder.ObjectBuilder builder) throws IOException {
        try (final var samples = builder.append(SAMPLING_PROFILES).array()) {
            data.samplingData().samples().topDown((ctx, bci) -> {
                if (bci > 0) {
                    dumpSample(samples, ctx, bci);
                }
            });
        }
    }

    /**
     * Emits {"ctx": key built with analysis method IDs, "records": [value]}. The IOException is
     * wrapped because the tree-walk lambda cannot throw checked exceptions, so it leaves dumpIprof
     * as a RuntimeException.
     */
    private void dumpSample(JsonBuilder.ArrayBuilder samples, CallingContext context, long bci) {
        try {
            try (final var sample = samples.nextEntry().object()) {
                sample.append(CTX, toString(context, toAnalysisMethodId));
                try (final var records = sample.append(RECORDS).array()) {
                    records.append(bci);
                }
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Walks the context from the callee outward, writing "id:bci" for each position after mapping
     * the ID. The one-element array lets the lambda switch the separator from "" to "<" after the
     * first position. Example: positions (5,3) then (9,17) with a mapping id -> id+100 give
     * "105:3<109:17".
     */
    private static String toString(CallingContext context, Function<Integer, Integer> toAnalysisID) {
        StringBuilder b = new StringBuilder();
        String[] keyElemDelim = {""};
        context.traverseFromCallee(pos -> {
            b.append(keyElemDelim[0]);
            b.append(toAnalysisID.apply(pos.methodID()));
            b.append(KEY_ELEM_DELIMITER);
            b.append(pos.bci());
            keyElemDelim[0] = KEY_CHAIN_DELIMITER;
        });
        return b.toString();
    }

    /**
     * Call counts, conditionals, virtual invokes, then monitors; a subclass override can append
     * further sections after these.
     */
    protected void dumpCounters(JsonBuilder.ObjectBuilder builder) throws IOException {
        dumpCallCounts(builder);
        dumpConditionalCounts(builder);
        dumpVirtualCallCounts(builder);
        dumpMonitorEnterCounts(builder);
    }

    /**
     * Always emits exactly one monitor record, even when every count is zero. Both resources sit
     * in one try, so the record object is closed before the array.
     */
    private void dumpMonitorEnterCounts(JsonBuilder.ObjectBuilder builder) throws IOException {
        try (final var monitors = builder.append(MONITOR_PROFILES).array();
             final var record = monitors.nextEntry().object()) {
            record.append(CTX, MONITOR_CONTEXT);
            dumpMonitorCounts(record);
        }
    }

    /**
     * Records form a flat list alternating type ID and count, e.g. [3,10,8,2]. Types with a zero
     * count are omitted, and an IOException is wrapped for the same lambda reason as in
     * dumpSample.
     */
    private void dumpMonitorCounts(JsonBuilder.ObjectBuilder builder) throws IOException {
        try (JsonBuilder.ArrayBuilder monitorEnters = builder.append(RECORDS).array()) {
            final Metadata metadata = data.metadata();
            final CommonInstrumentationData instrumentationData = data.commonInstrumentationData();
            metadata.forEachMonitorTypeID(typeID -> {
                long count = instrumentationData.readMonitorCount(typeID);
                if (count == 0) {
                    return;
                }
                try {
                    monitorEnters
                            .append(typeID)
                            .append(count);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            });
        }
    }

    /**
     * Produces at most one entry per forest context, namely those with some positive receiver
     * count.
     */
    private void dumpVirtualCallCounts(JsonBuilder.ObjectBuilder builder) throws IOException {
        try (JsonBuilder.ArrayBuilder virtualCalls = builder.append(VIRTUAL_INVOKE_PROFILES).array()) {
            data.metadata().forest().forEach((cursor, context) -> dumpVirtualCallCount(virtualCalls, cursor, context));
        }
    }

    /**
     * Merges every VirtualCallPayload at this context into one map keyed by type ID, so repeated
     * types add up. For example, slots (7,4) and (7,6) give 7 -> 10. Nothing is emitted if the map
     * stays empty.
     */
    private void dumpVirtualCallCount(JsonBuilder.ArrayBuilder virtualCalls, CallingContextForest.Cursor cursor, CallingContext context) {
        final Map<Integer, Long> typeIdCounts = new HashMap<>();
        cursor.forEachPayload(payload -> {
            if (payload instanceof CommonInstrumentationData.VirtualCallPayload testedPayload) {
                extractTypeIDsAndCountersFromPayloadToMap(testedPayload, typeIdCounts);
            }
        });
        if (!typeIdCounts.isEmpty()) {
            dumpVirtualCallCount(virtualCalls, context, typeIdCounts);
        }
    }

    /**
     * Reads slots in index order and stops at the first slot holding the no-type marker, so later
     * slots are never read. Counts that are not positive are ignored.
     */
    private void extractTypeIDsAndCountersFromPayloadToMap(CommonInstrumentationData.VirtualCallPayload payload, Map<Integer, Long> typeIdCounts) {
        final InstrumentationData.Storage storage = data.commonInstrumentationData().storage();
        for (int i = 0; i < payload.length(); i++) {
            final int typeID = payload.typeID(storage, i);
            if (payload.isNoTypeID(typeID)) {
                break;
            }
            long count = payload.readTotalCounterValue(storage, i);
            if (count > 0) {
                typeIdCounts.merge(typeID, count, Long::sum);
            }
        }
    }

    /**
     * Shared by the virtual-invoke and instanceof sections. Records alternate type ID and count in
     * ascending type-ID order, so the output does not depend on HashMap iteration order.
     */
    private static void dumpVirtualCallCount(JsonBuilder.ArrayBuilder profiles, CallingContext context, Map<Integer, Long> typeIDsAndCounters) {
        try {
            try (JsonBuilder.ObjectBuilder virtualCall = profiles.nextEntry().object()) {
                virtualCall.append(CTX, toString(context));
                try (var records = virtualCall.append(RECORDS).array()) {
                    for (final int typeID : sortedTypeIDs(typeIDsAndCounters)) {
                        records.append(typeID).append(typeIDsAndCounters.get(typeID));
                    }
                }
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Sorts a new list of the keys; the map itself is left unchanged.
     */
    private static List<Integer> sortedTypeIDs(Map<Integer, Long> typeIDsAndCounters) {
        final List<Integer> typeIDs = new ArrayList<>(typeIDsAndCounters.keySet());
        Collections.sort(typeIDs);
        return typeIDs;
    }

    private void dumpConditionalCounts(JsonBuilder.ObjectBuilder builder) throws IOException {
        try (JsonBuilder.ArrayBuilder conditionals = builder.append(CONDITIONAL_PROFILES).array()) {
            data.metadata().forest().forEach((cursor, context) -> dumpConditionalCount(conditionals, cursor, context));
        }
    }

    /**
     * Emits one record per ConditionalPayload that has any nonzero counter, so a single context
     * can produce several conditional records with the same ctx.
     */
    private void dumpConditionalCount(JsonBuilder.ArrayBuilder conditionals, CallingContextForest.Cursor cursor, CallingContext context) {
        cursor.forEachPayload(p -> {
            if (p instanceof CommonInstrumentationData.ConditionalPayload testedPayload && shouldDump(testedPayload)) {
                dumpConditionalCount(conditionals, context, testedPayload);
            }
        });
    }

    /**
     * Records are triples of bci, successor and count for every slot, zero slots included once the
     * payload qualifies. Example: [12,0,5,12,1,0].
     */
    private void dumpConditionalCount(JsonBuilder.ArrayBuilder conditionals, CallingContext context, CommonInstrumentationData.ConditionalPayload p) {
        try {
            try (JsonBuilder.ObjectBuilder conditional = conditionals.nextEntry().object()) {
                conditional.append(CTX, toString(context));
                try (JsonBuilder.ArrayBuilder records = conditional.append(RECORDS).array()) {
                    for (int i = 0; i < p.length(); i++) {
                        records
                                .append(p.bciAt(i))
                                .append(p.successorAt(i))
                                .append(p.readTotalCounterValue(data.commonInstrumentationData().storage(), i));
                    }
                }
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns true at the first nonzero slot; a payload of length zero yields false and is never
     * dumped.
     */
    private boolean shouldDump(CommonInstrumentationData.ConditionalPayload payload) {
        for (int i = 0; i < payload.length(); i++) {
            if (payload.readTotalCounterValue(data.commonInstrumentationData().storage(), i) != 0) {
                return true;
            }
        }
        return false;
    }

    private void dumpCallCounts(JsonBuilder.ObjectBuilder builder) throws IOException {
        try (var methodInvokes = builder.append(CALL_COUNT_PROFILES).array()) {
            data.metadata().forest().forEach((cursor, context) -> dumpCallCount(methodInvokes, cursor, context));
        }
    }

    /**
     * Adds up all MethodEntryPayloads at the context and skips the context when the total is zero.
     * Otherwise it emits {"ctx": key, "records": [total]}.
     */
    void dumpCallCount(JsonBuilder.ArrayBuilder methodInvokes, CallingContextForest.Cursor cursor, CallingContext context) {
        long count = sumCallCountCounters(cursor);
        if (count == 0) {
            return;
        }
        try {
            try (final var record = methodInvokes.nextEntry().object()) {
                record.append(CTX, toString(context));
                try (var records = record.append(RECORDS).array()) {
                    records.append(count);
                }
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Uses a one-element array because the payload lambda cannot assign to a local long.
     */
    private long sumCallCountCounters(CallingContextForest.Cursor cursor) {
        long[] count = {0};
        cursor.forEachPayload(p -> {
            if (p instanceof CommonInstrumentationData.MethodEntryPayload testedPayload) {
                count[0] += testedPayload.readTotalCounterValue(data.commonInstrumentationData().storage());
            }
        });
        return count[0];
    }

    /**
     * Same key format as the mapping overload, but it writes method IDs exactly as stored in the
     * positions.
     */
    private static String toString(CallingContext context) {
        StringBuilder b = new StringBuilder();
        String[] keyElemDelim = {""};
        context.traverseFromCallee(pos -> {
            b.append(keyElemDelim[0]);
            b.append(pos.methodID());
            b.append(KEY_ELEM_DELIMITER);
            b.append(pos.bci());
            keyElemDelim[0] = KEY_CHAIN_DELIMITER;
        });
        return b.toString();
    }

    /** One position of a context key, such as "12:3". */
    public static String packCodePosition(int methodId, int bci) {
        return methodId + KEY_ELEM_DELIMITER + bci;
    }

    /** Reads back a context key in the format written above, such as "12:3<7:40". */
    public static CallingContext parseCallingContext(String key) {
        List<CodePosition> positions = new ArrayList<>();
        // Neither "<" nor ":" is special in a regex, so split takes them literally. Every position
        // must be "int:int"; an empty key fails in parseInt with NumberFormatException.
        for (String position : key.split(KEY_CHAIN_DELIMITER)) {
            String[] parts = position.split(KEY_ELEM_DELIMITER);
            positions.add(new CodePosition(Integer.parseInt(parts[0]), Integer.parseInt(parts[1])));
        }
        // Positions keep their order in the key, callee first, matching what traverseFromCallee
        // wrote.
        return CallingContext.create(positions);
    }

    private void dumpMethods(JsonBuilder.ObjectBuilder builder) throws IOException {
        dumpMethods(builder, data.metadata().methods());
    }

    /**
     * Public and static so the same "methods" layout can be written from an explicit array. Each
     * entry is {"id", "name", "signature": [ints]}.
     */
    public static void dumpMethods(JsonBuilder.ObjectBuilder builder, ProfilingMethod[] methods) throws IOException {
        try (final var methodsArr = builder.append(METHODS).array()) {
            for (final var m : methods) {
                dumpMethod(methodsArr, m);
            }
        }
    }

    private static void dumpMethod(JsonBuilder.ArrayBuilder methodsArr, ProfilingMethod m) throws IOException {
        try (final var method = methodsArr.nextEntry().object()) {
            method.append(ID, m.id());
            method.append(NAME, m.name());
            dumpSignature(m, method);
        }
    }

    private static void dumpSignature(ProfilingMethod m, JsonBuilder.ObjectBuilder method) throws IOException {
        try (final var signature = method.append(SIGNATURE).array()) {
            for (final int arg : m.signature()) {
                signature.append(arg);
            }
        }
    }

    /**
     * Protected so the experimental subclass can substitute its tagged version string.
     */
    protected void dumpVersion(JsonBuilder.ObjectBuilder builder) throws IOException {
        builder.append(VERSION, CURRENT_VERSION);
    }

    private void dumpTypes(JsonBuilder.ObjectBuilder builder) throws IOException {
        dumpTypes(builder, data.metadata().types());
    }

    /**
     * Each entry is {"id", "name"}, in array order.
     */
    public static void dumpTypes(JsonBuilder.ObjectBuilder builder, ProfilingType[] types) throws IOException {
        try (final var typesArr = builder.append(TYPES).array()) {
            for (final var type : types) {
                dumpType(typesArr, type);
            }
        }
    }

    private static void dumpType(JsonBuilder.ArrayBuilder typesArr, ProfilingType t) throws IOException {
        try (final var type = typesArr.nextEntry().object()) {
            type.append(ID, t.id());
            type.append(NAME, t.name());
        }
    }

    /**
     * First tries an atomic replace. If the file system rejects atomic moves, it logs a warning
     * and falls back to a plain replacing move. Any other IOException propagates to dumpToFile.
     */
    public static void tryAtomicMove(Path source, Path target) throws IOException {
        try {
            Files.move(source, target,
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            LogUtils.warning("Could not move temporary PGO profile (" + source.toAbsolutePath()
                    + ") to (" + target.toAbsolutePath()
                    + ") atomically. This might result in inconsistencies while reading the file.");
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Sampling tree, metadata and counter storage are the three sources read during a dump;
     * metadata must already be set, since every counter section dereferences it.
     */
    public interface DumpableData {
        SampleProvider samplingData();

        Metadata metadata();

        CommonInstrumentationData commonInstrumentationData();
    }

    public interface SampleProvider {
        PrefixTree<Long> samples();
    }

    /**
     * Namespace only; the private constructor throws, so even a reflective instantiation fails.
     */
    public static final class Experimental {
        private Experimental() {
            throw new IllegalStateException("Experimental should never be instantiated");
        }

        public static final class WithInstanceOfProfiles extends ProfileDumper {

            public WithInstanceOfProfiles(DumpableData data, Function<Integer, Integer> toAnalysisMethodId, boolean serializeThrowable) {
                super(data, toAnalysisMethodId, serializeThrowable);
            }

            @Override
            protected void dumpCounters(JsonBuilder.ObjectBuilder builder) throws IOException {
                super.dumpCounters(builder);
                dumpInstanceOfCounts(builder);
            }

            @Override
            protected void dumpVersion(JsonBuilder.ObjectBuilder builder) throws IOException {
                // Yields "1.0.0-experimental:instanceof".
                builder.append(VERSION, CURRENT_VERSION + "-experimental:instanceof");
            }

            private void dumpInstanceOfCounts(JsonBuilder.ObjectBuilder builder) throws IOException {
                try (JsonBuilder.ArrayBuilder instanceOfs = builder.append(INSTANCE_OF_PROFILES).array()) {
                    data.metadata().forest().forEach((cursor, context) -> dumpInstanceOfCount(instanceOfs, cursor, context));
                }
            }

            /**
             * Merges InstanceOfPayload slots per type exactly as the virtual-call section does.
             * Here the no-type marker returns from the lambda, which ends only the current
             * payload's scan, and later payloads are still visited. The records reuse the
             * virtual-call format.
             */
            private void dumpInstanceOfCount(JsonBuilder.ArrayBuilder instanceOfs, CallingContextForest.Cursor cursor, CallingContext context) {
                final Map<Integer, Long> typeIdCounts = new HashMap<>();
                cursor.forEachPayload(payload -> {
                    if (payload instanceof CommonInstrumentationData.InstanceOfPayload testedPayload) {
                        final InstrumentationData.Storage storage = data.commonInstrumentationData().storage();
                        for (int i = 0; i < testedPayload.length(); i++) {
                            final int typeID = testedPayload.typeID(storage, i);
                            if (testedPayload.isNoTypeID(typeID)) {
                                return;
                            }
                            long count = testedPayload.readTotalCounterValue(storage, i);
                            if (count > 0) {
                                typeIdCounts.merge(typeID, count, Long::sum);
                            }
                        }
                    }
                });
                if (!typeIdCounts.isEmpty()) {
                    dumpVirtualCallCount(instanceOfs, context, typeIdCounts);
                }
            }
        }
    }

    /**
     * Runtime option read by the caller to set serializeThrowable; it defaults to false.
     */
    public static class Options {
        public static final RuntimeOptionKey<Boolean> ProfilesIncludeException = new RuntimeOptionKey<>(false);
    }
}
