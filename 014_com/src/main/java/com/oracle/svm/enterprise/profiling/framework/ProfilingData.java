/*
 * Holds the image's profiling state and exposes it to ProfileDumper as DumpableData:
 * instrumentation and sampling data, experimental options, a CAHP statistics flag, a periodic
 * dumper, and metadata that is set later. The shutdown hook builds a dumper from the singleton and
 * writes it to the file named by ProfilesDumpFile, after getPath checks that the path is not a
 * directory and that its parent exists. reset clears the instrumentation storage and then its
 * runtime state.
 */
package com.oracle.svm.enterprise.profiling.framework;

import com.oracle.svm.core.BuildPhaseProvider;
import com.oracle.svm.core.heap.UnknownObjectField;
import com.oracle.svm.core.jdk.RuntimeSupport;
import com.oracle.svm.core.option.RuntimeOptionKey;
import com.oracle.svm.core.sampler.CallStackFrameMethodInfo;
import com.oracle.svm.enterprise.profiling.SamplingCallStackFrameMethodInfo;
import com.oracle.svm.shared.singletons.traits.BuiltinTraits;
import com.oracle.svm.shared.singletons.traits.SingletonTraits;
import com.oracle.svm.shared.util.VMError;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.Function;

import jdk.graal.compiler.api.replacements.Fold;
import jdk.graal.compiler.core.common.SuppressFBWarnings;

import org.graalvm.nativeimage.ImageSingletons;

@SingletonTraits(access = BuiltinTraits.BuildtimeAccessOnly.class, layeredCallbacks = BuiltinTraits.NoLayeredCallbacks.class, other = BuiltinTraits.Disallowed.class)
public final class ProfilingData implements ProfileDumper.DumpableData {
    public static final String DEFAULT_PROFILE_DUMP_FILE = "default.iprof";

    @Fold
    public static ProfilingData singleton() {
        return ImageSingletons.lookup(ProfilingData.class);
    }

    private final CommonInstrumentationData instrumentationData;

    private final SamplingData samplingData;

    private final ExperimentalOptions experimentalOptions;

    private final boolean dumpAccessedCAHPsStats;

    private final PeriodicProfileDumper periodicProfileDumper;

    // readers and writers of this field should make sure they access it after the compilation
    @UnknownObjectField(availability = BuildPhaseProvider.AfterCompilation.class) private Metadata metadata;

    public static class Options {
        static final RuntimeOptionKey<String> ProfilesDumpFile = new RuntimeOptionKey<>(DEFAULT_PROFILE_DUMP_FILE);
        /**
         * Its descriptor says values below one disable periodic dumps, so the default -1 leaves
         * them off.
         */
        public static final RuntimeOptionKey<Integer> ProfilingDumpPeriod = new RuntimeOptionKey<>(-1);
        public static final RuntimeOptionKey<Boolean> ProfilingDumpVerbose = new RuntimeOptionKey<>(false);
    }

    public ProfilingData(
            CommonInstrumentationData instrumentationData,
            SamplingData samplingData,
            ExperimentalOptions experimentalOptions,
            boolean dumpAccessedCAHPsStats) {
        this.instrumentationData = instrumentationData;
        this.samplingData = samplingData;
        this.experimentalOptions = experimentalOptions;
        this.dumpAccessedCAHPsStats = dumpAccessedCAHPsStats;
        this.periodicProfileDumper = new PeriodicProfileDumper();
    }

    @SuppressFBWarnings(value = "",
            justification = "FB reports null pointer dereferencing although it is not possible in this case.")
    public static Path getPath() {
        // Relative values resolve against the working directory; for example, default.iprof
        // becomes that name inside it.
        Path path = Paths.get(Options.ProfilesDumpFile.getValue()).toAbsolutePath();

        // A path that does not exist yet passes; only an existing directory fails here.
        if (Files.exists(path) && Files.isDirectory(path)) {
            throw VMError.shouldNotReachHere("Profile dump path is a directory: " + path.toAbsolutePath() +
                    ". Please be sure that profile points to a file.");
        }

        // getParent is null only for a root path; each failure throws the error built by
        // VMError.shouldNotReachHere.
        if (path.getParent() == null || !Files.exists(path.getParent())) {
            throw VMError.shouldNotReachHere("Directory " + path.toAbsolutePath() +
                    " does not exist. Please be sure that the profile dump path is correct.");
        }
        return path;
    }

    @Override
    public Metadata metadata() {
        return metadata;
    }

    @Override
    public CommonInstrumentationData commonInstrumentationData() {
        return instrumentationData;
    }

    public PeriodicProfileDumper periodicProfileDumper() {
        return periodicProfileDumper;
    }

    @Override
    public SamplingData samplingData() {
        return samplingData;
    }

    public ExperimentalOptions experimentalOptions() {
        return experimentalOptions;
    }

    public boolean dumpAccessedCAHPsStats() {
        return dumpAccessedCAHPsStats;
    }

    /**
     * Until this is called the field is null, so metadata() returns null.
     */
    public void setMetadata(Metadata metadata) {
        this.metadata = metadata;
    }

    public static RuntimeSupport.Hook getShutdownHook() {
        return isFirstIsolate -> {
            // Only the first isolate writes the profile, so other isolates do not dump to the same
            // file.
            if (isFirstIsolate) {
                ProfileDumper dumper = ProfileDumper.create(
                        ProfilingData.singleton(),
                        toAnalysisMethodId(),
                        ProfileDumper.Options.ProfilesIncludeException.getValue(),
                        ProfilingData.singleton().experimentalOptions, ProfilingData.singleton().dumpAccessedCAHPsStats);
                // getPath can throw here, during shutdown, when the configured path is unusable.
                ProfileDumper.dumpToFile(dumper, ProfilingData.getPath(), Options.ProfilingDumpVerbose.getValue());
            }
        };
    }

    /**
     * The function is chosen once, when this method runs; if CallStackFrameMethodInfo is
     * registered, it must be a SamplingCallStackFrameMethodInfo or the cast fails.
     */
    public static Function<Integer, Integer> toAnalysisMethodId() {
        Function<Integer, Integer> toAnalysisMethodId;
        if (ImageSingletons.contains(CallStackFrameMethodInfo.class)) {
            toAnalysisMethodId = ((SamplingCallStackFrameMethodInfo) ImageSingletons.lookup(CallStackFrameMethodInfo.class))::toAnalysisMethodId;
        } else {
            // Without that singleton, the returned function throws IllegalStateException on any
            // input, so an error surfaces only if a caller applies it.
            toAnalysisMethodId = integer -> {
                throw new IllegalStateException();
            };
        }
        return toAnalysisMethodId;
    }

    /**
     * Leaves metadata, sampling data, options and the periodic dumper untouched.
     */
    public void reset() {
        instrumentationData.storage().reset();
        instrumentationData.resetRuntimeState();
    }

}
