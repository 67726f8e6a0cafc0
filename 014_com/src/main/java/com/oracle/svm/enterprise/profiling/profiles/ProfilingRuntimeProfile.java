/*
 * Holds the single instrumentation profile of a running image and writes it to an IPROF file. The
 * file is written at isolate shutdown and, if configured, every N seconds on a daemon thread. Each
 * dump first writes a temporary file in the target's directory and then moves it over the target,
 * atomically where the file system allows it. Merging, normalizing, copying and metadata building
 * throw, since only this one live instance exists. The hooks act only in the first isolate, and
 * they share a lock so that stopping the periodic dumper never cuts a running dump short.
 */
package com.oracle.svm.enterprise.profiling.profiles;

import com.oracle.svm.core.jdk.RuntimeSupport;
import com.oracle.svm.core.option.RuntimeOptionKey;
import com.oracle.svm.core.util.VMError;
import com.oracle.svm.enterprise.profiling.PGOProfiling;
import com.oracle.svm.enterprise.profiling.adapters.ProfileAdapter;
import com.oracle.svm.enterprise.profiling.collect.ProfileCollection;
import com.oracle.svm.enterprise.profiling.data.MutableProfilingData;
import com.oracle.svm.enterprise.profiling.data.RuntimeProfilingData;
import com.oracle.svm.enterprise.profiling.loaders.ProfilingLoader;
import com.oracle.svm.enterprise.profiling.metadata.ProfilingMetadata;
import com.oracle.svm.enterprise.profiling.metadata.MetadataBuilder;
import com.oracle.svm.enterprise.profiling.path.ProfilingPathProfilePhase;
import com.oracle.svm.enterprise.profiling.path.PathProfilingInstrumentation;
import com.oracle.svm.util.LogUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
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

public final class ProfilingRuntimeProfile extends ProfilingBaseProfile {

    /**
     * Defaults: the dump goes to default.iprof in the working directory, periodic dumping is off
     * (-1), and no timing message is printed.
     */
    static class Options {
        static final RuntimeOptionKey<String> ProfilesDumpFile = new RuntimeOptionKey<>(DEFAULT_PROFILE_DUMP_FILE);
        static final RuntimeOptionKey<Integer> ProfilingDumpPeriod = new RuntimeOptionKey<>(-1);
        static final RuntimeOptionKey<Boolean> ProfilingDumpVerbose = new RuntimeOptionKey<>(false);
    }

    /**
     * Taken by every periodic dump and by the shutdown hook while it stops the executor, so
     * shutdownNow cannot interrupt a dump that is half written.
     */
    private final Lock dumpLock = new ReentrantLock();

    /**
     * Stays null unless the startup hook scheduled periodic dumps; the shutdown hook checks it for
     * that reason.
     */
    private ScheduledExecutorService periodicDumpingExecutor;
    public static final String PROFILES_DUMP_FILE_EXTENSION = ".iprof";
    public static final String DEFAULT_PROFILE_DUMP_FILE = "default" + PROFILES_DUMP_FILE_EXTENSION;

    /**
     * Only data is set at build time; metadata arrives later through setMetadata.
     */
    @Platforms(Platform.HOSTED_ONLY.class)
    public ProfilingRuntimeProfile() {
        profilingData = new RuntimeProfilingData();
    }

    @Fold
    public static ProfilingRuntimeProfile instance() {
        return ImageSingletons.lookup(ProfilingRuntimeProfile.class);
    }

    @Platforms(Platform.HOSTED_ONLY.class)
    public static MetadataBuilder metadataBuilder() {
        return ImageSingletons.lookup(MetadataBuilder.class);
    }

    /**
     * The cast holds because the constructor always installs a RuntimeProfilingData.
     */
    @Fold
    public RuntimeProfilingData data() {
        return (RuntimeProfilingData) profilingData;
    }

    @Fold
    public ProfilingMetadata metadata() {
        return profilingMetadata;
    }

    /**
     * With path profiling on, the path instrumentation is first described to the debug log when
     * verification is enabled, or else dumped to the debug context; only then is the IPROF
     * document written.
     */
    @Override
    public void dump(OutputStream out) throws IOException {
        if (ProfilingPathProfilePhase.Options.ProfilingEnablePathProfiling.getValue()) {
            PathProfilingInstrumentation pathProfilingInstrumentation = data().pathProfilingInstrumentation();
            if (ProfilingPathProfilePhase.Options.ProfilingPathProfilingVerify.getValue()) {
                try (DebugContext debug = DebugContext.forCurrentThread()) {
                    String description = pathProfilingInstrumentation.describe();
                    debug.log(description);
                }
            } else {
                pathProfilingInstrumentation.dump(DebugContext.forCurrentThread());
            }
        }
        super.dump(out);
    }

    @Override
    public ProfilingBaseProfile merge(ProfilingBaseProfile other) {
        throw VMError.shouldNotReachHere("Operation is not permitted for instrumentation profile.");
    }

    @Override
    public ProfilingBaseProfile normalize(long value) {
        throw VMError.shouldNotReachHere("Operation is not permitted for instrumentation profile.");
    }

    // Overridden in runtime and Native Image Configure profile.
    @Override
    protected ProfilingBaseProfile newInstance(ProfilingMetadata metadata, MutableProfilingData data) {
        throw VMError.shouldNotReachHere("There is only once instance of instrumentation profile.");
    }

    @Override
    protected <T, M> ProfilingMetadata buildMetadata(ProfilingLoader<T, M> loader, ProfileCollection collection, ProfileAdapter<T, M> adapter) {
        throw VMError.shouldNotReachHere("Operation is not permitted for instrumentation profile.");
    }

    /**
     * Clears both the runtime counters and the shared metadata builder singleton, so a later build
     * starts from empty state.
     */
    @Platforms(Platform.HOSTED_ONLY.class)
    public void reset() {
        data().reset();
        metadataBuilder().reset();
    }

    @Platforms(Platform.HOSTED_ONLY.class)
    public void setMetadata(ProfilingMetadata metadata) {
        profilingMetadata = metadata;
    }

    public RuntimeSupport.Hook dumpShutdownHook() {
        return isFirstIsolate -> {
            if (!isFirstIsolate) {
                return;
            }
            // Locking before shutdownNow makes the hook wait for any running periodic dump to
            // finish. The final dump below then runs without the lock, because no more periodic
            // tasks can start.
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

    public RuntimeSupport.Hook dumpStartupHook() {
        return isFirstIsolate -> {
            if (!isFirstIsolate) {
                return;
            }
            // The option value is treated as a number of seconds.
            Integer captureInterval = Options.ProfilingDumpPeriod.getValue();
            // Only -1 disables periodic dumping quietly. Other values of zero or less disable it
            // with a warning.
            if (captureInterval == -1) {
                return;
            }
            if (captureInterval <= 0) {
                System.err.println("PGO capture period length should be greater than zero. Will not schedule periodic capture");
                return;
            }

            // The thread is a daemon, so the dumper never keeps the process alive on its own.
            periodicDumpingExecutor = Executors.newSingleThreadScheduledExecutor(
                    task -> {
                        Thread res = new Thread(task);
                        res.setDaemon(true);
                        res.setName("PGOPeriodicDumper");
                        return res;
                    }
            );
            // The first dump runs one interval after startup and then once per interval. For
            // example, a value of 30 dumps at 30 s, 60 s, 90 s and so on.
            periodicDumpingExecutor.scheduleAtFixedRate(() -> {
                try {
                    dumpLock.lock();
                    dump();
                } finally {
                    dumpLock.unlock();
                }
            }, captureInterval, captureInterval, TimeUnit.SECONDS);
        };
    }

    /**
     * Any failure, including a bad path, is turned into a VMError. The verbose timing line is
     * still printed from finally, even when the write failed.
     */
    private static void dump() {
        final Path path = getPath();
        final long start = System.nanoTime();
        // The nanoTime prefix, plus the random part from createTempFile, keeps temporary names
        // distinct between dumps.
        String basePrefix = String.format("profile-%d", start);
        try {
            // The temporary file is created beside the target so the move is a rename within one
            // directory, which is where ATOMIC_MOVE is most likely to be supported.
            final Path source = Files.createTempFile(path.getParent(), basePrefix, PROFILES_DUMP_FILE_EXTENSION);
            try (FileOutputStream temporaryDumpStream = new FileOutputStream(source.toFile())) {
                PGOProfiling.dump(temporaryDumpStream);
            }
            tryAtomicMove(source, path);
        } catch (Exception e) {
            throw VMError.shouldNotReachHere("Error during profile writing", e);
        } finally {
            final long end = System.nanoTime();
            if (Options.ProfilingDumpVerbose.getValue()) {
                System.err.println("[dumped profile to " + path + " in " +
                        TimeUnit.NANOSECONDS.toMillis(end - start) + " ms]");
            }
        }
    }

    /**
     * The option value is resolved against the working directory. It must not name an existing
     * directory, and its parent directory must already exist, since dump creates files there.
     */
    private static Path getPath() {
        Path result = Paths.get(Options.ProfilesDumpFile.getValue()).toAbsolutePath();
        if (Files.exists(result) && Files.isDirectory(result)) {
            throw VMError.shouldNotReachHere("Profile dump path is a directory: " + result.toAbsolutePath() + ". Please be sure that profile points to a file.");
        }
        // getParent is null only for a root path, which has no directory to hold the temporary
        // file.
        if (result.getParent() == null || !Files.exists(result.getParent())) {
            throw VMError.shouldNotReachHere("Directory " + result.toAbsolutePath() + " does not exist. Please be sure that the profile dump path is correct.");
        }
        return result;
    }

    /**
     * If the file system cannot rename atomically, it falls back to a plain replacing move, so a
     * reader may briefly see a partly replaced file.
     */
    private static void tryAtomicMove(Path source, Path target) throws IOException {
        try {
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException ex) {
            LogUtils.warning("Could not move temporary PGO profile (" + source.toAbsolutePath() + ") to (" +
                    target.toAbsolutePath() + ") atomically. This might result in inconsistencies while reading the file.");
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
