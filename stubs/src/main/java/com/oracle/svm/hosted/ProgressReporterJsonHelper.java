// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted;

public class ProgressReporterJsonHelper {

    /** The metrics recorded for the build's JSON output, by key. */
    final java.util.Map<Object, Object> metrics = new java.util.LinkedHashMap<>();

    /** Writes the recorded metrics: an object per group of keys (general_info, analysis_results, ...), in it each metric by its key's name. */
    public void print(jdk.graal.compiler.util.json.JsonWriter writer) throws java.io.IOException {
        java.util.Map<String, java.util.Map<String, Object>> groups = new java.util.LinkedHashMap<>();
        // This stub writes each group flat, named by its key's enum in snake case (AnalysisResults
        // gives analysis_results, TYPES_REACHABLE gives types_reachable, keys not of an enum go to
        // other), unlike the builder, which nests its metrics in its build-output schema.
        metrics.forEach((key, value) -> groups.computeIfAbsent(key instanceof Enum<?> e ? e.getDeclaringClass().getSimpleName().replaceAll("([a-z])([A-Z])", "$1_$2").toLowerCase(java.util.Locale.ROOT) : "other",
                        group -> new java.util.LinkedHashMap<>()).put(key.toString().toLowerCase(java.util.Locale.ROOT), value));
        writer.print(groups);
    }

    private final java.util.Map<java.util.List<Object>, Object> imageDetails = new java.util.HashMap<>();

    public Object getImageDetails(String arg0, Object arg1, String arg2) {
        return imageDetails.get(java.util.Arrays.asList(arg0, arg1, arg2));
    }

    public boolean containsImageDetails(String arg0, Object arg1, String arg2) {
        return imageDetails.containsKey(java.util.Arrays.asList(arg0, arg1, arg2));
    }

    public void putImageDetails(String arg0, Object arg1, String arg2, Object arg3) {
        imageDetails.put(java.util.Arrays.asList(arg0, arg1, arg2), arg3);
    }

    public static interface JsonMetric {

        default Object getValue(ProgressReporterJsonHelper helper) {
            return null;
        }

        default boolean containsValue(ProgressReporterJsonHelper helper) {
            return false;
        }

        default void record(ProgressReporterJsonHelper helper, Object value) {
        }
    }

    public static enum GeneralInfo {
        JAVA_VERSION,
        VENDOR_VERSION,
        GRAAL_COMPILER_PGO,
        GRAAL_COMPILER_OPTIMIZATION_LEVEL,
        GRAAL_COMPILER_MARCH,
        CC,
        GC;
    }

    public static enum AnalysisResults {
        DEPRECATED_TYPES_TOTAL,
        DEPRECATED_FIELD_TOTAL,
        DEPRECATED_METHOD_TOTAL,
        TYPES_REACHABLE,
        FIELD_REACHABLE,
        METHOD_REACHABLE,
        TYPES_REFLECT,
        FIELD_REFLECT,
        METHOD_REFLECT,
        TYPES_JNI,
        FIELD_JNI,
        METHOD_JNI;
    }

    public static enum ImageDetailKey {
        TOTAL_SIZE,
        CODE_AREA_SIZE,
        NUM_COMP_UNITS,
        IMAGE_HEAP_SIZE,
        IMAGE_HEAP_RESOURCE_COUNT,
        RESOURCE_SIZE_BYTES,
        DEBUG_INFO_SIZE;
    }

    public static enum ResourceUsageKey {
        TOTAL_SECS,
        GC_SECS,
        GC_COUNT,
        PEAK_RSS,
        MEMORY_TOTAL,
        CPU_LOAD,
        CPU_CORES_TOTAL;
    }
}
