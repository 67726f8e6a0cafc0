package com.oracle.svm.enterprise.buildreport.lcov;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.oracle.svm.core.jdk.RuntimeSupport;
import com.oracle.svm.core.option.RuntimeOptionKey;
import com.oracle.svm.enterprise.profiling.kinds.ProfilingKind;
import com.oracle.svm.enterprise.profiling.metadata.ProfilingMetadataView;
import com.oracle.svm.enterprise.profiling.metadata.cctree.CallContextLeaf;
import com.oracle.svm.enterprise.profiling.metadata.codepositions.CodePosition2;
import com.oracle.svm.enterprise.profiling.metadata.elements.SignedElement;
import com.oracle.svm.enterprise.profiling.profiles.ProfilingRuntimeProfile;

/**
 * Writes the LCOV trace file of an instrumented image when it exits: for every method that
 * {@link a} gave a source file and line range, the function record with the number of times the
 * method was called.
 */
public final class LcovReportGenerator {

    /**
     * This path is relative, so the file lands in the working directory of the image.
     */
    public static final String DEFAULT_TRACE_FILE = "default.info";

    public static class Options {
        /** The trace file; by default it is written in the directory where the image runs. */
        public static final RuntimeOptionKey<String> ProfilesLCOVTraceFile = new RuntimeOptionKey<>(DEFAULT_TRACE_FILE);
    }

    private LcovReportGenerator() {
    }

    /** Writes the trace file when the first isolate exits. */
    public static RuntimeSupport.Hook shutdownHook() {
        return isFirstIsolate -> {
            // Only the first isolate writes, so one process writes one trace file.
            if (!isFirstIsolate) {
                return;
            }
            try {
                ProfilingRuntimeProfile profile = ProfilingRuntimeProfile.instance();
                write(Path.of(Options.ProfilesLCOVTraceFile.getValue()), profile.metadata(), callCounts(profile));
            } catch (IOException e) {
                // The error is only reported, not rethrown, so the shutdown goes on.
                System.err.printf("[LCOV] Error during LCOV file writing: %s%n", e.getMessage());
            }
        };
    }

    /** The call count of each method id: the sum over every context whose innermost frame is it. */
    private static Map<Object, Long> callCounts(ProfilingRuntimeProfile profile) {
        // Each key is the context's path with the leaf's own position appended.
        List<Map<List<CodePosition2<?>>, CallContextLeaf>> byKind = profile.metadata().foldByKind((path, position) -> {
            List<CodePosition2<?>> copy = new ArrayList<>(path);
            copy.add(position);
            return copy;
        }, ArrayList::new);
        Map<Object, Long> counts = new HashMap<>();
        int code = ProfilingKind.CALL_COUNT.getCode();
        // If the profile holds no map for the call-count kind, counts stays empty and every method
        // gets 0.
        if (code < byKind.size()) {
            byKind.get(code).forEach((path, leaf) -> {
                if (!path.isEmpty()) {
                    // Contexts that share the method are summed.
                    counts.merge(path.get(0).getMethod(), leaf.sumCounters(profile.data()), Long::sum);
                }
            });
        }
        return counts;
    }

    /** One record per source file, its functions in the order of the metadata. */
    static void write(Path traceFile, ProfilingMetadataView metadata, Map<Object, Long> callCounts) throws IOException {
        // The TreeMap sorts the records by source file name.
        Map<String, List<MethodLineProfileElement>> bySource = new TreeMap<>();
        for (SignedElement element : metadata.getGlobalMethods()) {
            if (element instanceof MethodLineProfileElement method) {
                bySource.computeIfAbsent(method.getSourceFile(), k -> new ArrayList<>()).add(method);
            }
        }
        try (LcovWriter writer = new LcovWriter(traceFile)) {
            // No test name is given.
            writer.writeTestName(null);
            for (Map.Entry<String, List<MethodLineProfileElement>> source : bySource.entrySet()) {
                writer.writeSourceFile(source.getKey());
                int hit = 0;
                // Every function line of a file is written before its call counts.
                for (MethodLineProfileElement method : source.getValue()) {
                    writer.writeFunctionWithLine(method.getFirstLine(), method.getLastLine(), method.getName());
                }
                for (MethodLineProfileElement method : source.getValue()) {
                    long count = callCounts.getOrDefault(method.getId(), 0L);
                    writer.writeFunctionData(count, method.getName());
                    // A method counts as hit when it was called at least once; a method with no
                    // count gets 0.
                    hit += count > 0 ? 1 : 0;
                }
                writer.writeFunctionsFound(source.getValue().size());
                writer.writeFunctionsHit(hit);
                writer.writeEndOfRecord();
            }
            writer.flush();
        }
    }
}
