// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted;

/** The builder's report of the build's progress, with the metrics kept for its JSON output. */
public class ProgressReporter {
    private static final ProgressReporter SINGLETON = new ProgressReporter();

    public final ProgressReporterJsonHelper jsonHelper = new ProgressReporterJsonHelper();

    public static ProgressReporter singleton() {
        return SINGLETON;
    }

    /** The metrics by key, kept by the JSON helper that prints them. */
    private final java.util.Map<Object, Object> jsonMetrics = jsonHelper.metrics;

    public void recordJsonMetric(Object arg0, long arg1) {
        recordJsonMetric(arg0, (Object) arg1);
    }

    public void recordJsonMetric(Object arg0, int arg1) {
        recordJsonMetric(arg0, (Object) arg1);
    }

    public void recordJsonMetric(Object metric, Object value) {
        jsonMetrics.put(metric, value);
    }

    /**
     * Records the metrics of a build that has ended, as the builder does along the way: the JDK,
     * the compiler's settings and the collector, the types, fields and methods of the analysis (all,
     * reachable, registered for reflection and JNI), the sizes of the image's parts and the build's
     * use of time, memory and processors. No C compiler runs.
     */
    public void recordBuildMetrics(com.oracle.graal.pointsto.meta.AnalysisUniverse universe, int compilationUnits, long codeAreaSize, long imageHeapSize, Integer debugInfoSize) {
        recordJsonMetric(ProgressReporterJsonHelper.GeneralInfo.JAVA_VERSION, Runtime.version().toString());
        recordJsonMetric(ProgressReporterJsonHelper.GeneralInfo.VENDOR_VERSION, System.getProperty("java.vendor.version", System.getProperty("java.vendor")));
        recordJsonMetric(ProgressReporterJsonHelper.GeneralInfo.GRAAL_COMPILER_OPTIMIZATION_LEVEL, com.oracle.svm.core.SubstrateOptions.Optimize.getValue());
        recordJsonMetric(ProgressReporterJsonHelper.GeneralInfo.GRAAL_COMPILER_MARCH, org.graalvm.nativeimage.ImageSingletons.lookup(jdk.vm.ci.code.TargetDescription.class).arch.getName());
        recordJsonMetric(ProgressReporterJsonHelper.GeneralInfo.CC, "none");
        String gc = com.oracle.svm.core.SubstrateOptions.useG1GC() ? "G1 GC" : com.oracle.svm.core.SubstrateOptions.useEpsilonGC() ? "Epsilon GC" : "Serial GC";
        recordJsonMetric(ProgressReporterJsonHelper.GeneralInfo.GC, gc);

        recordJsonMetric(ProgressReporterJsonHelper.AnalysisResults.DEPRECATED_TYPES_TOTAL, (long) universe.getTypes().size());
        recordJsonMetric(ProgressReporterJsonHelper.AnalysisResults.DEPRECATED_FIELD_TOTAL, (long) universe.getFields().size());
        recordJsonMetric(ProgressReporterJsonHelper.AnalysisResults.DEPRECATED_METHOD_TOTAL, (long) universe.getMethods().size());
        recordJsonMetric(ProgressReporterJsonHelper.AnalysisResults.TYPES_REACHABLE, (long) reportedReachableTypes(universe).size());
        recordJsonMetric(ProgressReporterJsonHelper.AnalysisResults.FIELD_REACHABLE, (long) reportedReachableFields(universe).size());
        recordJsonMetric(ProgressReporterJsonHelper.AnalysisResults.METHOD_REACHABLE, (long) reportedReachableMethods(universe).size());
        var reflectionFields = ((com.oracle.svm.hosted.reflect.ReflectionDataBuilder) org.graalvm.nativeimage.ImageSingletons.lookup(org.graalvm.nativeimage.impl.RuntimeReflectionSupport.class))
                        .getReflectionFields();
        recordJsonMetric(ProgressReporterJsonHelper.AnalysisResults.TYPES_REFLECT, (long) reflectionFields.size());
        recordJsonMetric(ProgressReporterJsonHelper.AnalysisResults.FIELD_REFLECT, reflectionFields.values().stream().mapToLong(java.util.Map::size).sum());
        // This stub counts no registered methods, so reflection and JNI methods are recorded as
        // zero.
        recordJsonMetric(ProgressReporterJsonHelper.AnalysisResults.METHOD_REFLECT, 0L);
        long jniTypes = 0;
        long jniFields = 0;
        for (com.oracle.svm.core.jni.access.JNIAccessibleClass jniClass : com.oracle.svm.core.jni.access.JNIReflectionDictionary.currentLayer().getClasses()) {
            jniTypes++;
            for (var fields = jniClass.getFields(); fields.advance();) {
                jniFields++;
            }
        }
        recordJsonMetric(ProgressReporterJsonHelper.AnalysisResults.TYPES_JNI, jniTypes);
        recordJsonMetric(ProgressReporterJsonHelper.AnalysisResults.FIELD_JNI, jniFields);
        recordJsonMetric(ProgressReporterJsonHelper.AnalysisResults.METHOD_JNI, 0L);

        recordJsonMetric(ProgressReporterJsonHelper.ImageDetailKey.TOTAL_SIZE, (int) (codeAreaSize + imageHeapSize + (debugInfoSize == null ? 0 : debugInfoSize)));
        recordJsonMetric(ProgressReporterJsonHelper.ImageDetailKey.CODE_AREA_SIZE, codeAreaSize);
        recordJsonMetric(ProgressReporterJsonHelper.ImageDetailKey.NUM_COMP_UNITS, compilationUnits);
        recordJsonMetric(ProgressReporterJsonHelper.ImageDetailKey.IMAGE_HEAP_SIZE, imageHeapSize);
        if (debugInfoSize != null) {
            recordJsonMetric(ProgressReporterJsonHelper.ImageDetailKey.DEBUG_INFO_SIZE, debugInfoSize);
        }

        var runtime = java.lang.management.ManagementFactory.getRuntimeMXBean();
        recordJsonMetric(ProgressReporterJsonHelper.ResourceUsageKey.TOTAL_SECS, (System.currentTimeMillis() - runtime.getStartTime()) / 1000d);
        long gcMillis = 0;
        long gcCount = 0;
        for (var collector : java.lang.management.ManagementFactory.getGarbageCollectorMXBeans()) {
            gcMillis += Math.max(0, collector.getCollectionTime());
            gcCount += Math.max(0, collector.getCollectionCount());
        }
        recordJsonMetric(ProgressReporterJsonHelper.ResourceUsageKey.GC_SECS, gcMillis / 1000d);
        recordJsonMetric(ProgressReporterJsonHelper.ResourceUsageKey.GC_COUNT, gcCount);
        recordJsonMetric(ProgressReporterJsonHelper.ResourceUsageKey.PEAK_RSS, peakRss());
        var os = (com.sun.management.OperatingSystemMXBean) java.lang.management.ManagementFactory.getOperatingSystemMXBean();
        recordJsonMetric(ProgressReporterJsonHelper.ResourceUsageKey.MEMORY_TOTAL, os.getTotalMemorySize());
        recordJsonMetric(ProgressReporterJsonHelper.ResourceUsageKey.CPU_LOAD, Math.max(0, os.getSystemLoadAverage()));
        recordJsonMetric(ProgressReporterJsonHelper.ResourceUsageKey.CPU_CORES_TOTAL, Runtime.getRuntime().availableProcessors());
    }

    /** The most memory the process has held (on Linux, VmHWM), else its heap in use. */
    private static long peakRss() {
        try {
            for (String line : java.nio.file.Files.readAllLines(java.nio.file.Path.of("/proc/self/status"))) {
                if (line.startsWith("VmHWM:")) {
                    return Long.parseLong(line.replaceAll("[^0-9]", "")) * 1024;
                }
            }
        } catch (java.io.IOException | NumberFormatException e) {
            // no process status: the heap in use below
        }
        return Runtime.getRuntime().totalMemory();
    }

    /** A printer of the next output line. */
    public DirectPrinter l() {
        return new DirectPrinter();
    }

    /** A printer of a line centered in the output. */
    public CenteredTextPrinter centered() {
        return new CenteredTextPrinter();
    }

    /** Prints straight to the build's output, piece by piece. */
    public static class DirectPrinter extends AbstractPrinter<DirectPrinter> {

        public DirectPrinter a(String format, Object... args) {
            return a(String.format(format, args));
        }

        /**
         * The anchor is dropped and only the text is printed.
         */
        public DirectPrinter doclink(String text, String htmlAnchor) {
            return a(text);
        }

        /**
         * This stub never applies colors, unlike the builder's printer, which adds them when the
         * output shows colors.
         */
        public DirectPrinter yellowBold() {
            return this;
        }

        public DirectPrinter red() {
            return this;
        }

        public DirectPrinter reset() {
            return this;
        }

        public void printLineSeparator() {
            println();
            System.out.println("-".repeat(80));
        }

        public void println() {
            System.out.println(text);
            text.setLength(0);
        }
    }

    public static interface LinkStrategy {

        default void link(ProgressReporter.AbstractPrinter<?> printer, String text, String url) {
        }

        default String asDocLink(String text, String htmlAnchor) {
            return null;
        }
    }

    /** Prints text piece by piece: {@code a} appends and hands the printer back. */
    public static class AbstractPrinter<T extends AbstractPrinter<T>> {
        protected final StringBuilder text = new StringBuilder();

        @SuppressWarnings("unchecked")
        public T a(String value) {
            text.append(value);
            return (T) this;
        }
    }

    /** Prints a line centered in the output's width; the stand-in prints it without colors. */
    public static class CenteredTextPrinter extends AbstractPrinter<CenteredTextPrinter> {
        public CenteredTextPrinter dim() {
            return this;
        }

        public CenteredTextPrinter reset() {
            return this;
        }

        /** Appends the path, as a link to it where the output can show links. */
        public CenteredTextPrinter link(java.nio.file.Path path, boolean filename) {
            return a(filename ? String.valueOf(path.getFileName()) : path.toString());
        }

        public void flushln() {
            int pad = Math.max(0, (80 - text.length()) / 2);
            System.out.println(" ".repeat(pad) + text);
            text.setLength(0);
        }
    }

    public Object getJsonMetricValue(Object arg0) {
        return jsonMetrics.get(arg0);
    }

    public boolean containsJsonMetricValue(Object arg0) {
        return jsonMetrics.containsKey(arg0);
    }

    /** The types the build's report counts as reachable. */
    public static java.util.Set<com.oracle.graal.pointsto.meta.AnalysisType> reportedReachableTypes(com.oracle.graal.pointsto.meta.AnalysisUniverse universe) {
        return universe.getTypes().stream().filter(com.oracle.graal.pointsto.meta.AnalysisType::isReachable).collect(java.util.stream.Collectors.toCollection(java.util.LinkedHashSet::new));
    }

    /** The methods the build's report counts as reachable. */
    public static java.util.Set<com.oracle.graal.pointsto.meta.AnalysisMethod> reportedReachableMethods(com.oracle.graal.pointsto.meta.AnalysisUniverse universe) {
        return universe.getMethods().stream().filter(com.oracle.graal.pointsto.meta.AnalysisMethod::isReachable).collect(java.util.stream.Collectors.toCollection(java.util.LinkedHashSet::new));
    }

    /** The fields the build's report counts as reachable. */
    public static java.util.Set<com.oracle.graal.pointsto.meta.AnalysisField> reportedReachableFields(com.oracle.graal.pointsto.meta.AnalysisUniverse universe) {
        return universe.getFields().stream().filter(com.oracle.graal.pointsto.meta.AnalysisField::isReachable).collect(java.util.stream.Collectors.toCollection(java.util.LinkedHashSet::new));
    }
}
