// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted;

import java.util.Collection;
import java.util.Map;

import com.oracle.svm.hosted.image.NativeImageHeap;
import com.oracle.svm.hosted.meta.HostedMetaAccess;

/** The builder's report of the build's progress, with the metrics kept for its JSON output. */
public class ProgressReporter {
    private static final ProgressReporter SINGLETON = new ProgressReporter();

    public final ProgressReporterJsonHelper jsonHelper = new ProgressReporterJsonHelper();

    public static ProgressReporter singleton() {
        return SINGLETON;
    }

    private final java.util.Map<Object, Object> jsonMetrics = new java.util.LinkedHashMap<>();

    public void recordJsonMetric(Object arg0, long arg1) {
        recordJsonMetric(arg0, (Object) arg1);
    }

    public void recordJsonMetric(Object arg0, int arg1) {
        recordJsonMetric(arg0, (Object) arg1);
    }

    public void recordJsonMetric(Object metric, Object value) {
        jsonMetrics.put(metric, value);
    }

    /** A printer of the next output line. */
    public DirectPrinter l() {
        return new DirectPrinter();
    }

    /** A printer of a line centered in the output. */
    public CenteredTextPrinter centered() {
        return new CenteredTextPrinter();
    }

    /** Adds the size of each object of the image heap to the entry of its class. */
    public void calculateHeapBreakdown(Map<String, Long> sizes, LinkStrategy linkStrategy, HostedMetaAccess metaAccess, Collection<NativeImageHeap.ObjectInfo> objects) {
        for (NativeImageHeap.ObjectInfo info : objects) {
            sizes.merge(info.getObject().getClass().getName(), info.getSize(), Long::sum);
        }
    }

    /** Prints straight to the build's output, piece by piece. */
    public static class DirectPrinter extends AbstractPrinter<DirectPrinter> {

        public DirectPrinter a(String format, Object... args) {
            return a(String.format(format, args));
        }

        public DirectPrinter doclink(String text, String htmlAnchor) {
            return a(text);
        }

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
