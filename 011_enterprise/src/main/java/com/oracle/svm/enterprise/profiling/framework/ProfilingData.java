package com.oracle.svm.enterprise.profiling.framework;

import com.oracle.svm.core.jdk.RuntimeSupport;
import com.oracle.svm.core.option.RuntimeOptionKey;
import com.oracle.svm.core.sampler.CallStackFrameMethodInfo;
import com.oracle.svm.core.util.VMError;
import com.oracle.svm.enterprise.core.annotate.ExternallyManagedField;
import com.oracle.svm.enterprise.profiling.SamplingCallStackFrameMethodInfo;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.Function;

import jdk.graal.compiler.api.replacements.Fold;
import jdk.graal.compiler.options.Option;

import org.graalvm.nativeimage.ImageSingletons;

/**
 * This is the class where the {@link #singleton()} is defined to allow
 * access to the {@link CommonInstrumentationData} and {@link SamplingData}.
 *
 * This class also holds the {@link Metadata}.
 *
 * It is also responsible for the shutdown hook that will dump the profile
 * with {@link #getShutdownHook()} and it contains the information to create
 * the profile dump path at {@link #getPath()}.
 *
 * This class contains a reference to the {@link PeriodicProfileDumper}.
 *
 * There is also the definition of an option of this class to alter periodic dumps,
 * {@link Options#ProfilingDumpPeriod}
 *
 * */
public final class ProfilingData implements ProfileDumper.DumpableData {

    /**
     * Default relative name, resolved against the working directory by getPath().
     */
    public static final String DEFAULT_PROFILE_DUMP_FILE = "default.iprof";

    @Fold
    public static ProfilingData singleton() {
        // Folded at build time, so the lookup does not run again in compiled code.
        return ImageSingletons.lookup(ProfilingData.class);
    }

    /**
     * Options to control the profile dump.
     * <p>
     * The {@link Options#ProfilesDumpFile} option is used to pass the output file path.
     * <p>
     * The {@link Options#ProfilingDumpPeriod} can be used to control periodic dumps. Any positive value it is
     * interpreted as the interval in seconds between consecutive dumps.
     */
    public static class Options {
        @Option(help = "Value should point to a profile dump file.")
        public static final RuntimeOptionKey<String> ProfilesDumpFile = new RuntimeOptionKey<>(DEFAULT_PROFILE_DUMP_FILE);
        @Option(help = "Integer greater than zero representing the duration in seconds that will be used to trigger a profile dump. Any integer less than one disables periodic dumps.")
        public static final RuntimeOptionKey<Integer> ProfilingDumpPeriod = new RuntimeOptionKey<>(-1);
        @Option(help = "Emit a message to stderr after dumping a profile.")
        public static final RuntimeOptionKey<Boolean> ProfilingDumpVerbose = new RuntimeOptionKey<>(false);
    }

    private final CommonInstrumentationData instrumentationData;
    private final SamplingData samplingData;
    private final ExperimentalOptions experimentalOptions;
    private final PeriodicProfileDumper periodicProfileDumper;
    private final boolean dumpAccessedCAHPsStats;

    /**
     * This field is not assigned in the constructor and stays null until setMetadata is called.
     */
    @ExternallyManagedField private Metadata metadata;

    public ProfilingData(CommonInstrumentationData instrumentationData,
                         SamplingData samplingData, ExperimentalOptions experimentalOptions) {
        this(instrumentationData, samplingData, experimentalOptions, false);
    }

    /** With the flag, the dump also counts which context-augmented heap paths were accessed. */
    public ProfilingData(CommonInstrumentationData instrumentationData,
                         SamplingData samplingData, ExperimentalOptions experimentalOptions, boolean dumpAccessedCAHPsStats) {
        this.dumpAccessedCAHPsStats = dumpAccessedCAHPsStats;
        this.instrumentationData = instrumentationData;
        this.samplingData = samplingData;
        this.experimentalOptions = experimentalOptions;
        // Each instance owns its own periodic dumper.
        this.periodicProfileDumper = new PeriodicProfileDumper();
    }

    /**
     * Resolves the dump file to an absolute path and fails fast when it is an existing directory
     * or its parent directory is missing. For example, "out/p.iprof" fails if "out" does not
     * exist.
     */
    public static Path getPath() {
        final Path result = Paths.get(Options.ProfilesDumpFile.getValue()).toAbsolutePath();
        if (Files.exists(result) && Files.isDirectory(result)) {
            throw VMError.shouldNotReachHere("Profile dump path is a directory: " + result.toAbsolutePath() + ". " +
                    "Please be sure that profile points to a file.");
        }
        final Path parent = result.getParent();
        // A null parent is only possible for a root path, which cannot name a file.
        if (parent == null || !Files.exists(parent)) {
            throw VMError.shouldNotReachHere("Directory " + result.toAbsolutePath() + " does not exist. " +
                    "Please be sure that the profile dump path is correct.");
        }
        return result;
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

    public ExperimentalOptions experimentalOptions() {
        return experimentalOptions;
    }

    public boolean dumpAccessedCAHPsStats() {
        return dumpAccessedCAHPsStats;
    }

    @Override
    public SamplingData samplingData() {
        return samplingData;
    }

    public void setMetadata(Metadata metadata) {
        this.metadata = metadata;
    }

    public static RuntimeSupport.Hook getShutdownHook() {
        // Only the first isolate dumps, so several isolates never write the same file.
        return isFirstIsolate -> {
            if (!isFirstIsolate) {
                return;
            }
            // Options are read when the hook runs, not when the hook is created.
            ProfileDumper.dumpToFile(singleton().experimentalOptions.hasEnabled(ExperimentalOptions.Values.Instanceof)
                            ? new ProfileDumper.Experimental.WithInstanceOfProfiles(singleton(), toAnalysisMethodId(), ProfileDumper.Options.ProfilesIncludeException.getValue())
                            : ProfileDumper.createDefault(singleton(), toAnalysisMethodId(), ProfileDumper.Options.ProfilesIncludeException.getValue()),
                            getPath(), Options.ProfilingDumpVerbose.getValue());
        };
    }

    /**
     * Maps method ids through the sampler's frame info when it is registered; otherwise any lookup
     * throws IllegalStateException.
     */
    public static Function<Integer, Integer> toAnalysisMethodId() {
        if (ImageSingletons.contains(CallStackFrameMethodInfo.class)) {
            // The cast assumes the registered CallStackFrameMethodInfo is a
            // SamplingCallStackFrameMethodInfo.
            return ((SamplingCallStackFrameMethodInfo) ImageSingletons.lookup(CallStackFrameMethodInfo.class))::toAnalysisMethodId;
        } else {
            return i -> {
                throw new IllegalStateException();
            };
        }
    }

    public void reset() {
        // Only the instrumentation storage is reset; sampling data and metadata are left as they
        // are.
        instrumentationData.storage().reset();
    }
}
