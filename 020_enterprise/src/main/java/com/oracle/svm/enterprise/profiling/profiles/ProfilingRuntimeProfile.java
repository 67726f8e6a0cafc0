package com.oracle.svm.enterprise.profiling.profiles;

import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.core.jdk.RuntimeSupport;
import com.oracle.svm.core.jfr.JfrEvent;
import com.oracle.svm.core.jfr.SubstrateJVM;
import com.oracle.svm.core.option.RuntimeOptionKey;
import com.oracle.svm.core.util.VMError;
import com.oracle.svm.enterprise.profiling.PGOProfiling;
import com.oracle.svm.enterprise.profiling.adapters.Converter;
import com.oracle.svm.enterprise.profiling.collect.ProfileDocument;
import com.oracle.svm.enterprise.profiling.data.ListCounterStore;
import com.oracle.svm.enterprise.profiling.data.ProfilingDataCounterStore;
import com.oracle.svm.enterprise.profiling.framework.ProfileDumper;
import com.oracle.svm.enterprise.profiling.framework.ProfilingData;
import com.oracle.svm.enterprise.profiling.loaders.ProfilingLoader;
import com.oracle.svm.enterprise.profiling.metadata.ProfilingMetadataView;
import com.oracle.svm.enterprise.profiling.metadata.ProfilingMetadata;
import com.oracle.svm.enterprise.profiling.path.ProfilingPathProfilePhase;
import com.oracle.svm.enterprise.profiling.path.PathProfilingFeature;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import jdk.graal.compiler.api.replacements.Fold;
import jdk.graal.compiler.debug.DebugContext;

import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

/**
 * Manages the instance of profiling data and the instance of profiling metadata that is inlined
 * in the resulting image heap.
 * <p>
 * It shares the structure of {@link ProfilingBaseProfile}, but merging, normalizing and building
 * metadata are not permitted for this profile.
 */
public final class ProfilingRuntimeProfile extends ProfilingBaseProfile {

    /**
     * JFR method sampling interval in milliseconds.
     */
    private static final int SAMPLING_PERIOD_MS = 10;

    public static class Options {
        /**
         * Sets the fully qualified path to the output file, to where the profile will be dumped.
         * By default, the profile is dumped into the working directory.
         */
        static final RuntimeOptionKey<String> ProfilesDumpFile = ProfilingData.Options.ProfilesDumpFile;

        /** Sets the period in seconds after which a profile is periodically dumped */
        public static final RuntimeOptionKey<Integer> ProfilingDumpPeriod = ProfilingData.Options.ProfilingDumpPeriod;

        /** Prints the path and duration of each profile dump. */
        public static final RuntimeOptionKey<Boolean> ProfilingDumpVerbose = ProfilingData.Options.ProfilingDumpVerbose;
    }

    public static final String DEFAULT_PROFILE_DUMP_FILE = "default.iprof";

    private final Lock dumpLock = new ReentrantLock();
    private ScheduledExecutorService periodicDumpingExecutor;

    @Platforms(Platform.HOSTED_ONLY.class)
    public ProfilingRuntimeProfile() {
        profilingData = new ProfilingDataCounterStore();
    }

    @Fold
    public static ProfilingRuntimeProfile instance() {
        return ImageSingletons.lookup(ProfilingRuntimeProfile.class);
    }

    /**
     * Returns the metadata builder registered as an image singleton during the image build.
     */
    @Platforms(Platform.HOSTED_ONLY.class)
    public static ProfilingMetadata metadataBuilder() {
        return ImageSingletons.lookup(ProfilingMetadata.class);
    }

    @Fold
    public ProfilingDataCounterStore data() {
        // The cast holds because the hosted constructor always installs a
        // ProfilingDataCounterStore.
        return (ProfilingDataCounterStore) this.profilingData;
    }

    @Fold
    public ProfilingMetadataView metadata() {
        return this.profilingMetadata;
    }

    @Override
    public void dump(OutputStream out) throws IOException {
        if (ProfilingPathProfilePhase.ProfilingOptions.ProfilingEnablePathProfiling.getValue()) {
            PathProfilingFeature pathProfile = data().getPathProfilingInstrumentation();
            // In verify mode the path profile is only logged, and its counters are not replaced
            // before dumping.
            if (ProfilingPathProfilePhase.ProfilingOptions.ProfilingPathProfilingVerify.getValue()) {
                try (var d = DebugContext.forCurrentThread()) {
                    d.log(pathProfile.buildReport());
                }
            } else {
                pathProfile.replaceCounters(DebugContext.forCurrentThread());
            }
        }
        super.dump(out);
    }

    @Override
    public ProfilingBaseProfile merge(ProfilingBaseProfile right) {
        throw VMError.shouldNotReachHere("Operation is not permitted for instrumentation profile.");
    }

    @Override
    public ProfilingBaseProfile normalize(long ticks) {
        throw VMError.shouldNotReachHere("Operation is not permitted for instrumentation profile.");
    }

    @Override
    protected ProfilingBaseProfile newInstance(ProfilingMetadataView md, ListCounterStore data) {
        throw VMError.shouldNotReachHere("There is only once instance of instrumentation profile.");
    }

    @Override
    protected <T, M> ProfilingMetadataView buildMetadata(ProfilingLoader<T, M> loader, ProfileDocument deserializedProfileDocument, Converter<T, M> objectIdConverter) {
        throw VMError.shouldNotReachHere("Operation is not permitted for instrumentation profile.");
    }

    /**
     * Clears the profiling data and the metadata builder.
     */
    @Platforms(Platform.HOSTED_ONLY.class)
    public void reset() {
        data().reset();
        metadataBuilder().reset();
    }

    @Platforms(Platform.HOSTED_ONLY.class)
    public void setMetadata(ProfilingMetadataView metadata) {
        this.profilingMetadata = metadata;
    }

    public RuntimeSupport.Hook dumpShutdownHook() {
        return (isFirstIsolate) -> {
            // Only the first isolate dumps, so one process writes one final profile.
            if (!isFirstIsolate) {
                return;
            }

            // Taking the lock waits for a running periodic dump to finish; shutdownNow then stops
            // later ones before the final dump.
            if (periodicDumpingExecutor != null) {
                try {
                    dumpLock.lock();
                    periodicDumpingExecutor.shutdownNow();
                } finally {
                    dumpLock.unlock();
                }
            }

            dump();
        };
    }

    /**
     * PGO sampling startup hook. In the first isolate, starts a JFR recording of execution samples
     * with the sampling interval and the maximum Java stack trace depth.
     */
    public static RuntimeSupport.Hook samplerStartupHook() {
        return (isFirstIsolate) -> {
            if (isFirstIsolate) {
                SubstrateJVM jvm = SubstrateJVM.get();

                // set sampling interval
                jvm.setMethodSamplingInterval(JfrEvent.ExecutionSample.getId(), SAMPLING_PERIOD_MS);

                // use the maximum Java stack trace depth
                int stackDepth = SubstrateOptions.ConcealedOptions.MaxJavaStackTraceDepth.getValue();
                jvm.setStackDepth(stackDepth);

                // start the recorder
                jvm.createJFR(false);
                jvm.beginRecording();
            }
        };
    }

    /**
     * PGO sampling shutdown hook. In the first isolate, ends the JFR recording and cleans up the
     * JFR resources.
     */
    public static RuntimeSupport.Hook samplerShutdownHook() {
        return (isFirstIsolate) -> {
            if (isFirstIsolate) {
                SubstrateJVM jvm = SubstrateJVM.get();
                jvm.endRecording();
                jvm.destroyJFR();
            }
        };
    }

    /**
     * Starts a background thread to dump the profile periodically after x seconds.
     * The period is configured with a runtime option.
     */
    public RuntimeSupport.Hook dumpStartupHook() {
        return (isFirstIsolate) -> {
            if (!isFirstIsolate) {
                return;
            }

            Integer period = Options.ProfilingDumpPeriod.getValue();
            // The default -1 means no periodic dumps; no executor is created, so the shutdown hook
            // skips the lock.
            if (period == -1) {
                // periodic dumps are not enabled
                return;
            } else if (period <= 0) {
                // Reports a configuration error instead of scheduling with a period of zero or
                // less.
                System.err.println("PGO capture period length should be greater than zero. Will not schedule periodic capture");
                return;
            }

            periodicDumpingExecutor = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread thread = new Thread(r);
                // A daemon thread does not keep the process alive; the shutdown hook still writes
                // the final dump.
                thread.setDaemon(true);
                thread.setName("PGOPeriodicDumper");
                return thread;
            });

            // The first dump runs one period after startup, then every period seconds; the lock
            // keeps it apart from the shutdown dump.
            periodicDumpingExecutor.scheduleAtFixedRate(() -> {
                try {
                    dumpLock.lock();
                    dump();
                } finally {
                    dumpLock.unlock();
                }
            }, period, period, TimeUnit.SECONDS);
        };
    }

    /**
     * Writes the profile to the dump file through a temporary file in the same directory.
     */
    public static void dump() {
        Path path = getPath();
        long startTime = System.nanoTime();

        String prefix = String.format("profile-%d", startTime);
        try {
            // The temporary file is created in the target's own directory so the move stays on one
            // file system and can be atomic.
            Path tempFile = Files.createTempFile(path.getParent(), prefix, ".iprof");
            try (FileOutputStream outputStream = new FileOutputStream(tempFile.toFile())) {
                PGOProfiling.dump(outputStream);
            }
            ProfileDumper.tryAtomicMove(tempFile, path);
        } catch (Exception e) {
            throw VMError.shouldNotReachHere("Error during profile writing", e);
        } finally {
            // The duration is printed even when the dump failed.
            long endTime = System.nanoTime();
            if (Options.ProfilingDumpVerbose.getValue()) {
                System.err.println("[dumped profile to " + path + " in " + TimeUnit.NANOSECONDS.toMillis(endTime - startTime) + " ms]");
            }
        }
    }

    /**
     * Obtains an absolute path of the output file from the <code>ProfilesDumpFile</code> option.
     */
    public static Path getPath() {
        String dumpFile = Options.ProfilesDumpFile.getValue();
        Path path = Paths.get(dumpFile).toAbsolutePath();
        // An existing directory is rejected, because the move would target the directory itself.
        if (Files.exists(path) && Files.isDirectory(path)) {
            throw VMError.shouldNotReachHere("Profile dump path is a directory: " + path.toAbsolutePath() + ". Please be sure that profile points to a file.");
        }
        // The parent is null only for a root path, which has no directory for the temporary file.
        if (path.getParent() == null || !Files.exists(path.getParent())) {
            throw VMError.shouldNotReachHere("Directory " + path.toAbsolutePath() + " does not exist. Please be sure that the profile dump path is correct.");
        }
        return path;
    }

}
