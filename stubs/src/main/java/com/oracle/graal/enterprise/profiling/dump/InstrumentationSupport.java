// Stand-in for the compiler's API: only the members this project calls.
package com.oracle.graal.enterprise.profiling.dump;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.graalvm.collections.UnmodifiableEconomicMap;

import com.google.gson.stream.JsonWriter;

import jdk.vm.ci.meta.ResolvedJavaMethod;
import jdk.vm.ci.meta.ResolvedJavaType;

/**
 * The counters of an instrumented image and the profile file they are written to. Each profiling
 * point owns a run of counters (longs) in one buffer, found by its context: the method ids and
 * bcis from the instrumented position out to its callers. The monitors profile comes first in the
 * buffer, so its offset is always 0.
 */
public abstract class InstrumentationSupport {
    static final String LATEST_VERSION = "0.2.0";

    /** Counters of an invoke: the receiver type ids, then their counts. */
    static final int TYPE_SLOTS = 8;

    public enum PointKind {
        HOTNESS,
        CONDITIONAL,
        INVOKE
    }

    /** A run of counters, with the branch keys and successor bcis of a conditional point. */
    static final class ProfilingPoint {
        final PointKind kind;
        final int offset;
        final int[] keys;
        final int[] successorBcis;

        ProfilingPoint(PointKind kind, int offset, int[] keys, int[] successorBcis) {
            this.kind = kind;
            this.offset = offset;
            this.keys = keys;
            this.successorBcis = successorBcis;
        }

        int size() {
            switch (kind) {
                case CONDITIONAL:
                    return keys.length;
                case INVOKE:
                    return 2 * TYPE_SLOTS;
                default:
                    return 1;
            }
        }
    }

    private final Map<String, ProfilingPoint> points = new LinkedHashMap<>();
    private MonitorsProfilingPoint monitorsProfile;

    protected abstract long readCounters(int index);

    /** Runs before the counters are read for a dump. */
    protected void beforeDump() {
    }

    /** Runs after the type and method entries of a dump were collected. */
    protected void afterEntryCollection() {
    }

    public abstract int getTypeID(ResolvedJavaType type);

    public abstract int getMethodID(ResolvedJavaMethod method);

    public abstract List<PGOProfiles.TypeEntry> typeEntries(boolean forDump);

    public abstract List<PGOProfiles.MethodEntry> methodEntries(boolean forDump);

    /** The number of counters of all points, the monitors profile included. */
    public synchronized int countersSize() {
        int size = monitorsProfile == null ? 0 : monitorsProfile.size;
        for (ProfilingPoint point : points.values()) {
            size = Math.max(size, point.offset + point.size());
        }
        return size;
    }

    public synchronized MonitorsProfilingPoint getMonitorsProfile() {
        return monitorsProfile;
    }

    /**
     * Writes the profile to the file as JSON; returns null when it was written, else the reason
     * why not.
     */
    public String dumpToFile(Path file) {
        beforeDump();
        List<PGOProfiles.TypeEntry> types = typeEntries(true);
        List<PGOProfiles.MethodEntry> methods = methodEntries(true);
        afterEntryCollection();
        try (Writer out = Files.newBufferedWriter(file, StandardCharsets.UTF_8); JsonWriter json = new JsonWriter(out)) {
            json.beginObject();
            json.name("version").value(LATEST_VERSION);
            json.name("types").beginArray();
            for (PGOProfiles.TypeEntry type : types) {
                json.beginObject().name("id").value(type.id).name("typeName").value(type.typeName).endObject();
            }
            json.endArray();
            json.name("methods").beginArray();
            for (PGOProfiles.MethodEntry method : methods) {
                json.beginObject().name("id").value(method.id).name("methodName").value(method.methodName).name("signature");
                writeArray(json, Arrays.stream(method.signature).asLongStream().toArray());
                json.endObject();
            }
            json.endArray();
            for (PointKind kind : PointKind.values()) {
                json.name(kind == PointKind.HOTNESS ? "hotnessPoints" : kind == PointKind.CONDITIONAL ? "conditionalPoints" : "invokePoints").beginArray();
                for (Map.Entry<String, ProfilingPoint> e : snapshot().entrySet()) {
                    if (e.getValue().kind == kind) {
                        json.beginObject().name("methodBciList").value(e.getKey()).name("records");
                        writeArray(json, records(e.getValue()));
                        json.endObject();
                    }
                }
                json.endArray();
            }
            json.name("monitorsProfile").beginObject().name("records");
            writeArray(json, monitorRecords());
            json.endObject();
            json.endObject();
            return null;
        } catch (IOException e) {
            return e.getMessage();
        }
    }

    private synchronized Map<String, ProfilingPoint> snapshot() {
        return new LinkedHashMap<>(points);
    }

    private long[] records(ProfilingPoint point) {
        switch (point.kind) {
            case CONDITIONAL: {
                long[] records = new long[3 * point.keys.length];
                for (int i = 0; i < point.keys.length; i++) {
                    records[3 * i] = point.keys[i];
                    records[3 * i + 1] = point.successorBcis[i];
                    records[3 * i + 2] = readCounters(point.offset + i);
                }
                return records;
            }
            case INVOKE: {
                List<Long> pairs = new ArrayList<>();
                for (int i = 0; i < TYPE_SLOTS; i++) {
                    long typeId = readCounters(point.offset + i);
                    if (typeId != 0) {
                        pairs.add(typeId);
                        pairs.add(readCounters(point.offset + TYPE_SLOTS + i));
                    }
                }
                return pairs.stream().mapToLong(Long::longValue).toArray();
            }
            default:
                return new long[]{readCounters(point.offset)};
        }
    }

    private long[] monitorRecords() {
        MonitorsProfilingPoint monitors = getMonitorsProfile();
        List<Long> pairs = new ArrayList<>();
        for (int typeId = 0; monitors != null && typeId < monitors.size; typeId++) {
            long count = readCounters(monitors.offset + typeId);
            if (count != 0) {
                pairs.add((long) typeId);
                pairs.add(count);
            }
        }
        return pairs.stream().mapToLong(Long::longValue).toArray();
    }

    private static void writeArray(JsonWriter json, long[] values) throws IOException {
        json.beginArray();
        for (long v : values) {
            json.value(v);
        }
        json.endArray();
    }

    /** The counters of monitor entries, one per type id. */
    public static final class MonitorsProfilingPoint {
        public final int offset;
        public final int size;

        public MonitorsProfilingPoint(int types) {
            this.offset = 0;
            this.size = types;
        }
    }

    /**
     * Records of a conditional point: one (key, successor bci, count) triple per branch.
     */
    public static final class ConditionalProfilingPoint {
        private ConditionalProfilingPoint() {
        }

        /** The counts of the records, in branch order. */
        public static long[] counts(long[] records) {
            long[] counts = new long[records.length / 3];
            for (int i = 0; i < counts.length; i++) {
                counts[i] = records[3 * i + 2];
            }
            return counts;
        }

        /** The records of the branches whose key is not negative. */
        public static long[] filterNegativeBranches(long[] records) {
            long[] kept = new long[records.length];
            int n = 0;
            for (int i = 0; i + 2 < records.length; i += 3) {
                if (records[i] >= 0) {
                    System.arraycopy(records, i, kept, n, 3);
                    n += 3;
                }
            }
            return Arrays.copyOf(kept, n);
        }

        /** Copies keys and bcis of the source into the target, with counts of 0. */
        public static void initializeRecords(long[] target, long[] source) {
            for (int i = 0; i + 2 < target.length; i += 3) {
                target[i] = source[i];
                target[i + 1] = source[i + 1];
                target[i + 2] = 0;
            }
        }

        /** Adds the counts of the records to those of the target. */
        public static void sumCounters(long[] target, long[] records) {
            for (int i = 2; i < target.length; i += 3) {
                target[i] += records[i];
            }
        }
    }

    /** A profile file: its types, methods and the records of its points. */
    public static final class PGOProfiles {
        private final String version;
        public final List<TypeEntry> types;
        public final List<MethodEntry> methods;
        public final PointEntry[] hotnessPoints;
        public final PointEntry[] conditionalPoints;
        public final PointEntry[] invokePoints;
        public final ProfileEntry monitorsProfile;

        PGOProfiles(String version, List<TypeEntry> types, List<MethodEntry> methods, PointEntry[] hotnessPoints, PointEntry[] conditionalPoints, PointEntry[] invokePoints,
                        ProfileEntry monitorsProfile) {
            this.version = version;
            this.types = types;
            this.methods = methods;
            this.hotnessPoints = hotnessPoints;
            this.conditionalPoints = conditionalPoints;
            this.invokePoints = invokePoints;
            this.monitorsProfile = monitorsProfile;
        }

        public String version() {
            return version;
        }

        public boolean unknownVersion() {
            return version == null;
        }

        /** True for a version older than the latest, compared number by number. */
        public boolean outdatedVersion() {
            String[] have = version.split("\\.");
            String[] latest = LATEST_VERSION.split("\\.");
            for (int i = 0; i < latest.length; i++) {
                int h = i < have.length ? Integer.parseInt(have[i]) : 0;
                int l = Integer.parseInt(latest[i]);
                if (h != l) {
                    return h < l;
                }
            }
            return false;
        }

        /** The profile of a parsed JSON document, or null if it is no JSON object. */
        @SuppressWarnings("unchecked")
        public static PGOProfiles fromJson(Object json) {
            if (!(json instanceof UnmodifiableEconomicMap)) {
                return null;
            }
            UnmodifiableEconomicMap<String, Object> doc = (UnmodifiableEconomicMap<String, Object>) json;
            List<TypeEntry> types = new ArrayList<>();
            for (Object o : list(doc.get("types"))) {
                UnmodifiableEconomicMap<String, Object> t = (UnmodifiableEconomicMap<String, Object>) o;
                types.add(new TypeEntry(((Number) t.get("id")).intValue(), (String) t.get("typeName")));
            }
            List<MethodEntry> methods = new ArrayList<>();
            for (Object o : list(doc.get("methods"))) {
                UnmodifiableEconomicMap<String, Object> m = (UnmodifiableEconomicMap<String, Object>) o;
                methods.add(new MethodEntry(((Number) m.get("id")).intValue(), (String) m.get("methodName"), Arrays.stream(longs(m.get("signature"))).mapToInt(l -> (int) l).toArray()));
            }
            Object monitors = doc.get("monitorsProfile");
            long[] monitorRecords = monitors == null ? new long[0] : longs(((UnmodifiableEconomicMap<String, Object>) monitors).get("records"));
            return new PGOProfiles((String) doc.get("version"), types, methods, points(doc.get("hotnessPoints")), points(doc.get("conditionalPoints")), points(doc.get("invokePoints")),
                            new ProfileEntry(monitorRecords));
        }

        private static List<?> list(Object value) {
            return value == null ? List.of() : (List<?>) value;
        }

        private static long[] longs(Object value) {
            return list(value).stream().mapToLong(v -> ((Number) v).longValue()).toArray();
        }

        @SuppressWarnings("unchecked")
        private static PointEntry[] points(Object value) {
            return list(value).stream().map(o -> (UnmodifiableEconomicMap<String, Object>) o).map(p -> new PointEntry((String) p.get("methodBciList"), longs(p.get("records")))).toArray(
                            PointEntry[]::new);
        }

        public static final class TypeEntry {
            public final int id;
            public final String typeName;

            public TypeEntry(int id, String typeName) {
                this.id = id;
                this.typeName = typeName;
            }

            public int getID() {
                return id;
            }
        }

        /** A method with its signature: holder type id, return type id, then the parameter type ids. */
        public static final class MethodEntry {
            public final int id;
            public final String methodName;
            public final int[] signature;

            MethodEntry(int id, String methodName, int[] signature) {
                this.id = id;
                this.methodName = methodName;
                this.signature = signature;
            }

            public int getID() {
                return id;
            }
        }

        public static class ProfileEntry {
            public final long[] records;

            public ProfileEntry(long[] records) {
                this.records = records;
            }
        }

        /** The records of one point, with its context. */
        public static final class PointEntry extends ProfileEntry {
            public final String methodBciList;

            public PointEntry(String methodBciList, long[] records) {
                super(records);
                this.methodBciList = methodBciList;
            }
        }
    }
}
