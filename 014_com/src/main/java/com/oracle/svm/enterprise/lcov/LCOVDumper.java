package com.oracle.svm.enterprise.lcov;

import com.oracle.svm.core.jdk.RuntimeSupport;
import com.oracle.svm.core.option.RuntimeOptionKey;
import com.oracle.svm.enterprise.profiling.framework.CommonInstrumentationData;
import com.oracle.svm.enterprise.profiling.framework.ProfileDumper;
import com.oracle.svm.enterprise.profiling.framework.ProfilingData;
import com.oracle.svm.enterprise.profiling.framework.ProfilingMethod;
import com.oracle.svm.enterprise.profiling.framework.ProfilingType;
import com.oracle.svm.enterprise.profiling.framework.collection.CodePosition;
import com.oracle.svm.shared.util.VMError;

import java.io.IOException;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import jdk.vm.ci.meta.MetaUtil;

import org.graalvm.collections.EconomicSet;

/**
 * Converts collected profiling data into an LCOV trace file, one record per source file.
 */
public final class LCOVDumper {
    public static final String LCOV_TRACE_FILE_EXTENSION = ".info";
    public static final String DEFAULT_LCOV_TRACE_FILE = "default" + LCOV_TRACE_FILE_EXTENSION;

    /**
     * Holder class whose single instance serializes dumps, so concurrent dumps do not interleave
     * writes to the same file.
     */
    private static final class DumpingLock {
        private static final DumpingLock INSTANCE = new DumpingLock();
    }

    private final LCOVData data;
    private final Path path;

    /**
     * A class to store all LCOV-related runtime options.
     */
    public static class Options {
        /**
         * The LCOV file path to use.
         */
        public static final RuntimeOptionKey<String> ProfilesLCOVFile = new RuntimeOptionKey<>(DEFAULT_LCOV_TRACE_FILE);
    }

    /**
     * The constructor of the {@link LCOVDumper}.
     *
     * @param data data source for the {@link LCOVDumper}
     */
    private LCOVDumper(ProfileDumper.DumpableData data) {
        // The data is converted eagerly, so the dump writes a snapshot taken at construction time.
        this.data = generateLCOVData(Objects.requireNonNull(data));
        // Path validation happens here, so a bad option value fails before any file is opened.
        this.path = getLCOVFilePath();
    }

    /**
     * Returns a hook that is executed at an image's termination and dumps the profiling data to the LCOV trace file
     * (i.e., calls {@link LCOVDumper#dump()}).
     * <p>
     * The hook does nothing unless it runs in the first isolate.
     *
     * @return a hook that is executed at an image's termination
     */
    public static RuntimeSupport.Hook getShutdownHook() {
        return isFirstIsolate -> {
            // Only the first isolate dumps, so several isolates do not overwrite the same trace
            // file.
            if (!isFirstIsolate) {
                return;
            }
            new LCOVDumper(ProfilingData.singleton()).dump();
        };
    }

    /**
     * Dumps the data to the LCOV trace file.
     */
    public void dump() {
        synchronized (DumpingLock.INSTANCE) {
            try (LCOVWriter writer = new LCOVWriter(path)) {
                // A null test name is passed, so the record carries no named test.
                writer.appendTestName(null);
                for (Map.Entry<String, LCOVSourceFileData> sourceFileEntry : data.sourceFileData().entrySet()) {
                    dumpSourceFileData(sourceFileEntry, writer);
                }
                writer.flush();
            } catch (Exception e) {
                System.out.printf("[LCOV] Error during LCOV file writing: %s%n", e.getMessage());
            }
        }
    }

    private static void dumpSourceFileData(Map.Entry<String, LCOVSourceFileData> sourceFileEntry, LCOVWriter writer) throws IOException {
        String sourcePath = sourceFileEntry.getKey();
        writer.appendSourceFile(sourcePath);

        LCOVSourceFileData sourceFileData = sourceFileEntry.getValue();
        // Order within a record is functions, then branches, then lines, each followed by its
        // found/hit summary.
        dumpFunctions(writer, sourceFileData);
        dumpBranches(writer);
        dumpLines(writer, sourceFileData);

        writer.appendEndOfRecord();
    }

    private static void dumpLines(LCOVWriter writer, LCOVSourceFileData sourceFileData) throws IOException {
        LCOVLinesData linesData = sourceFileData.linesData();
        // Lines are sorted in place by line number, so the record lists them in ascending order
        // regardless of method iteration order.
        linesData.lines().sort(Comparator.comparingInt(LCOVLineData::lineNumber));
        for (LCOVLineData lineData : linesData.lines()) {
            writer.appendLineData(lineData.lineNumber(), lineData.executionCount());
        }

        writer.appendLinesFound(linesData.found());
        writer.appendLinesHit(linesData.hit());
    }

    private static void dumpFunctions(LCOVWriter writer, LCOVSourceFileData sourceFileData) throws IOException {
        LCOVFunctionsData functionsData = sourceFileData.functionsData();
        // Functions are sorted by their generated signature, and both loops below use that order,
        // so declarations and counts line up.
        functionsData.functions().sort(Comparator.comparing(LCOVFunctionData::name));
        for (LCOVFunctionData functionData : functionsData.functions()) {
            writer.appendFunction(functionData.startLineNumber(), functionData.name());
        }
        for (LCOVFunctionData functionData : functionsData.functions()) {
            writer.appendFunctionData(functionData.executionCount(), functionData.name());
        }

        writer.appendFunctionsFound(functionsData.found());
        writer.appendFunctionsHit(functionsData.hit());
    }

    private static void dumpBranches(LCOVWriter writer) throws IOException {
        // No branch information is collected, so only empty branch summaries are written
        writer.appendBranchesFound(0);
        writer.appendBranchesHit(0);
    }

    /**
     * Validates and returns the {@link Path} object of the currently set {@link Options#ProfilesLCOVFile} option.
     * <p>
     * This method validates the option value by verifying that the provided value is a valid {@link Path} and that it
     * ends with {@link LCOVDumper#LCOV_TRACE_FILE_EXTENSION}.
     *
     * @return the {@link Path} object of the currently set {@link Options#ProfilesLCOVFile} option
     */
    private static Path getLCOVFilePath() {
        final Path path;
        try {
            // Relative values resolve against the current working directory at dump time.
            path = Path.of(Options.ProfilesLCOVFile.getValue()).toAbsolutePath();
        } catch (InvalidPathException e) {
            throw VMError.shouldNotReachHere("The provided LCOV file path (\"" + Options.ProfilesLCOVFile.getValue() +
                            "\") is not a valid path. Please provide a correct file path.");
        }
        // The check runs on the absolute path, so "out/trace.info" passes and "trace.txt" fails.
        if (!path.toString().endsWith(LCOV_TRACE_FILE_EXTENSION)) {
            throw VMError.shouldNotReachHere("The provided LCOV file path (\"" + path +
                            "\") is not a valid LCOV trace file path. LCOV trace files should use " + LCOV_TRACE_FILE_EXTENSION +
                            " extension.");
        }
        return path;
    }

    /**
     * Processes the profiling data and converts it into {@link LCOVData}. This method generates LCOV trace information
     * for each method that has line information, incorporating method/function details, their line positions, and
     * execution counts across different source files.
     * <p>
     * Since we do not have branch information to dump, we just skip this.
     *
     * @param data the {@link ProfileDumper.DumpableData} containing the profiling data to be processed
     * @return {@link LCOVData} that contains the LCOV trace information.
     */
    private static LCOVData generateLCOVData(ProfileDumper.DumpableData data) {
        /*
         * Only methods for which we can generate LCOV data (i.e., LCOVMethods with line number tables) are considered.
         */
        Map<Integer, ProfilingMethod> methods = new HashMap<>();
        for (ProfilingMethod method : data.metadata().methods()) {
            methods.put(method.id(), method);
        }
        EconomicSet<LCOVMethod> foundMethods = EconomicSet.create();
        Map<LCOVMethod, Long> executionCounts = new HashMap<>();
        // Each calling-context tree node contributes; one method may appear under many contexts,
        // so counts are summed per method.
        data.metadata().forest().forEach((cursor, context) -> {
            CodePosition[] methodPosition = new CodePosition[1];
            context.traverseFromCallee(codePosition -> {
                // Only the first position visited from the callee side is kept, which identifies
                // the method that owns this context.
                if (methodPosition[0] == null) {
                    methodPosition[0] = codePosition;
                }
            });
            ProfilingMethod method = methods.get(methodPosition[0].methodID());
            // Methods without line tables were not built as LCOVMethod and are skipped here.
            if (method instanceof LCOVMethod foundMethod) {
                foundMethods.add(foundMethod);

                long[] executionCount = new long[]{0L};
                cursor.forEachPayload(payload -> {
                    if (payload instanceof CommonInstrumentationData.MethodEntryPayload methodEntryPayload) {
                        executionCount[0] += methodEntryPayload.readTotalCounterValue(data.commonInstrumentationData().storage());
                    }
                });
                // Sums across contexts; for example contexts with 3 and 5 entries give a count of
                // 8.
                executionCounts.compute(foundMethod, (key, old) -> old == null ? executionCount[0] : old + executionCount[0]);
            }
        });

        Map<Integer, ProfilingType> types = new HashMap<>();
        for (ProfilingType type : data.metadata().types()) {
            types.put(type.id(), type);
        }

        LCOVData lcovData = new LCOVData();
        for (LCOVMethod foundMethod : foundMethods) {
            // Every found method was given a count in the same pass, so this lookup does not
            // return null.
            long executionCount = executionCounts.get(foundMethod);

            LCOVSourceFileData sourceFileData = lcovData.sourceFileData().computeIfAbsent(foundMethod.sourceFilePath(), s -> new LCOVSourceFileData());

            LCOVFunctionsData functionsData = sourceFileData.functionsData();
            LCOVFunctionData functionData = new LCOVFunctionData(
                            foundMethod.startLine(),
                            foundMethod.endLine(),
                            generateMethodSignature(foundMethod, types),
                            executionCount);
            functionsData.functions().add(functionData);
            functionsData.recordAsFound();
            // A function counts as hit only when its summed entry count is positive.
            if (executionCount > 0) {
                functionsData.recordAsHit();
            }

            LCOVLinesData linesData = sourceFileData.linesData();
            for (int line : foundMethod.lines()) {
                // Every line of a method gets the method entry count, so line coverage is per
                // method, not per line.
                LCOVLineData lineData = new LCOVLineData(line, executionCount);
                linesData.lines().add(lineData);
                linesData.recordAsFound();
                if (executionCount > 0) {
                    linesData.recordAsHit();
                }
            }
        }
        return lcovData;
    }

    private static String generateMethodSignature(ProfilingMethod method, Map<Integer, ProfilingType> types) {
        StringBuilder methodSignature = new StringBuilder();

        // Layout: index 0 is the declaring type, index 1 the return type, indexes 2 and up the
        // parameters.
        int[] signature = method.signature();

        // Return type comes first
        ProfilingType returnType = types.get(signature[1]);
        methodSignature.append(convertClassNameToJavaName(returnType));
        methodSignature.append(" ");

        // Then the declaring type
        ProfilingType declaringClassType = types.get(signature[0]);
        methodSignature.append(convertClassNameToJavaName(declaringClassType));
        methodSignature.append(".");

        methodSignature.append(method.name());
        methodSignature.append("(");

        // Then the parameter types, which follow the declaring type and the return type
        for (int i = 2; i < signature.length; i++) {
            ProfilingType parameterType = types.get(signature[i]);
            methodSignature.append(convertClassNameToJavaName(parameterType));
            // A separator goes after every parameter but the last, for example "(int, String)".
            methodSignature.append(i < signature.length - 1 ? ", " : "");
        }
        methodSignature.append(")");

        return methodSignature.toString();
    }

    private static String convertClassNameToJavaName(ProfilingType profilingType) {
        // The profiling name is normalized to an internal name first so it converts to the Java
        // form.
        String internalName = MetaUtil.toInternalName(profilingType.name());
        return MetaUtil.internalNameToJava(internalName, false, false);
    }

    /**
     * The LCOV trace data, keyed by source file path.
     */
    private record LCOVData(Map<String, LCOVSourceFileData> sourceFileData) {
        LCOVData() {
            this(new HashMap<>());
        }
    }

    private record LCOVSourceFileData(LCOVFunctionsData functionsData, LCOVLinesData linesData) {
        LCOVSourceFileData() {
            this(new LCOVFunctionsData(), new LCOVLinesData());
        }
    }

    /**
     * Counters must be bumped alongside adds to lines; found equals the number of entries added.
     */
    private static final class LCOVLinesData {
        private final List<LCOVLineData> lines;
        private int found;
        private int hit;

        LCOVLinesData() {
            this.lines = new ArrayList<>();
            this.found = 0;
            this.hit = 0;
        }

        List<LCOVLineData> lines() {
            return lines;
        }

        int found() {
            return found;
        }

        void recordAsFound() {
            found++;
        }

        int hit() {
            return hit;
        }

        void recordAsHit() {
            hit++;
        }
    }

    private record LCOVLineData(int lineNumber, long executionCount) {
    }

    /**
     * found equals the number of functions added; hit counts those with a positive execution
     * count.
     */
    private static final class LCOVFunctionsData {
        private final List<LCOVFunctionData> functions;
        private int found;
        private int hit;

        LCOVFunctionsData() {
            this.functions = new ArrayList<>();
            this.found = 0;
            this.hit = 0;
        }

        List<LCOVFunctionData> functions() {
            return functions;
        }

        int found() {
            return found;
        }

        void recordAsFound() {
            found++;
        }

        int hit() {
            return hit;
        }

        void recordAsHit() {
            hit++;
        }
    }

    private record LCOVFunctionData(int startLineNumber, int endLineNumber, String name, long executionCount) {
    }
}
