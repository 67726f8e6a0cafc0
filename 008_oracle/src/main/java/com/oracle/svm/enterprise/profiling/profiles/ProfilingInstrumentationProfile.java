/*
 * Keeps the single instrumentation PGO profile of an image, looked up through ImageSingletons: at
 * build time it is created, reset and given its metadata, and at run time it writes the collected
 * profile to a file. dumpStartupHook and dumpShutdownHook return hooks that act only for the first
 * isolate. The startup hook may start a daemon thread that dumps every ProfilingDumpPeriod
 * seconds. The shutdown hook stops that thread under dumpLock and then dumps once more. Each dump
 * optionally handles path profiling first, then writes the inherited profile output into a
 * temporary file beside the target and moves it over the target.
 */
package com.oracle.svm.enterprise.profiling.profiles;

import com.oracle.svm.core.jdk.RuntimeSupport;
import com.oracle.svm.core.option.RuntimeOptionKey;
import com.oracle.svm.core.util.VMError;
import com.oracle.svm.enterprise.profiling.adapters.ElementAdapter;
import com.oracle.svm.enterprise.profiling.collect.ProfileCollector;
import com.oracle.svm.enterprise.profiling.data.ProfileData2;
import com.oracle.svm.enterprise.profiling.data.InstrumentationData;
import com.oracle.svm.enterprise.profiling.loaders.ProfilingLoader;
import com.oracle.svm.enterprise.profiling.metadata.ProfileMetadata;
import com.oracle.svm.enterprise.profiling.metadata.MetadataBuilder;
import com.oracle.svm.enterprise.profiling.path.ProfilingPathProfilePhase;
import com.oracle.svm.enterprise.profiling.path.PathProfilingInstrumentation;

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
import jdk.graal.compiler.options.Option;
import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

/**
 * This is the instrumentation profile.
 * */
public final class ProfilingInstrumentationProfile extends ProfilingBaseProfile{

    /** File extension of instrumentation PGO profiles. */
    public static final String PROFILES_DUMP_FILE_EXTENSION = ".iprof";

    /** Default name of the profile, as saved by SVM.  */
    public static final String DEFAULT_PROFILE_DUMP_FILE = "default" + PROFILES_DUMP_FILE_EXTENSION;

    /** Lock used to avoid dumping an incomplete profile. */
    private final Lock dumpLock = new ReentrantLock();

    /** Executor used to call {@link #dump} periodically. */
    private ScheduledExecutorService periodicDumpingExecutor;

    /**
     * Runtime options, read while the image runs: the dump file defaults to default.iprof, a
     * period of -1 keeps periodic dumping off, and verbose reporting is off.
     */
    static class Options {
        @Option(help = "Value should point to a profile dump file.")//
        static final RuntimeOptionKey<String> ProfilesDumpFile = new RuntimeOptionKey<>(DEFAULT_PROFILE_DUMP_FILE);

        @Option(help = "Integer greater than zero representing the duration in seconds that will be used to trigger a profile dump. " +
                "Any integer less than one disables periodic dumps.")//
        static final RuntimeOptionKey<Integer> ProfilingDumpPeriod = new RuntimeOptionKey<>(-1);

        @Option(help = "Emit a message to stderr after dumping a profile.")//
        static final RuntimeOptionKey<Boolean> ProfilingDumpVerbose = new RuntimeOptionKey<>(false);
    }

    @Platforms(Platform.HOSTED_ONLY.class)
    public ProfilingInstrumentationProfile() {
        // data() casts profilingData to InstrumentationData, so this assignment is what makes that
        // cast hold.
        this.profilingData = new InstrumentationData();
    }

    /* ============
       Accessors.
       ============ */

    @Fold
    public static ProfilingInstrumentationProfile instance() {
        return ImageSingletons.lookup(ProfilingInstrumentationProfile.class);
    }

    @Platforms(Platform.HOSTED_ONLY.class)
    public static MetadataBuilder metadataBuilder() {
        // Also hosted-only, so reset can clear the metadata builder only during the image build.
        return ImageSingletons.lookup(MetadataBuilder.class);
    }

    @Fold
    public InstrumentationData data() {
        return (InstrumentationData) profilingData;
    }

    @Fold
    public ProfileMetadata metadata() {
        return profilingMetadata;
    }

    /* ========================
       Dump profile to a file.
       ======================== */

    /**
     * Dumps profiles.
     * */
    @Override
    public void dump(OutputStream stream) throws IOException {
        // Path-profiling output does not go to the stream. In verify mode its report goes to the
        // debug log; otherwise it is dumped through a DebugContext. Either way, super.dump still
        // writes the rest of the profile to stream afterwards.
        if(ProfilingPathProfilePhase.Options.ProfilingEnablePathProfiling.getValue()) {

            PathProfilingInstrumentation pathProfiling = data().pathProfilingInstrumentation();

            if(ProfilingPathProfilePhase.Options.ProfilingPathProfilingVerify.getValue()) {
                // Log the path profiling report.
                try (DebugContext debug = DebugContext.forCurrentThread()) {
                    debug.log(pathProfiling.getReport());
                }
            } else {
                // Dump profiling.
                pathProfiling.dump(DebugContext.forCurrentThread());
            }
        }
        // Output other profiles.
        super.dump(stream);
    }

    /**
     * merge, normalize, newInstance and buildMetadata all reject the call with a fatal VMError, so
     * this profile can only be filled in place and dumped, never combined, scaled or copied.
     */
    @Override
    public ProfilingBaseProfile merge(ProfilingBaseProfile that) {
        throw VMError.shouldNotReachHere("Operation is not permitted for instrumentation profile.");
    }

    @Override
    public ProfilingBaseProfile normalize(long maxCount) {
        throw VMError.shouldNotReachHere("Operation is not permitted for instrumentation profile.");
    }

    @Override
    protected ProfilingBaseProfile newInstance(ProfileMetadata profileMetadata, ProfileData2 data) {
        throw VMError.shouldNotReachHere("There is only once instance of instrumentation profile.");
    }

    /* ==============================
       Handling of profiling phases .
       ============================== */

    @Override
    protected <T, M> ProfileMetadata buildMetadata(ProfilingLoader<T, M> originalProfile, ProfileCollector profileCollector, ElementAdapter<T, M> adapter) {
        throw VMError.shouldNotReachHere("Operation is not permitted for instrumentation profile.");
    }

    @Platforms(Platform.HOSTED_ONLY.class)
    public void reset() {
        // Clears both the collected data and the MetadataBuilder singleton, so the two start over
        // together.
        data().reset();
        metadataBuilder().reset();
    }

    @Platforms(Platform.HOSTED_ONLY.class)
    public void setMetadata(ProfileMetadata metadata) {
        // Metadata is supplied from outside at build time, because buildMetadata throws for this
        // profile.
        profilingMetadata = metadata;
    }

    /* ==================================================
       Allows profile dumping during program execution.
       ================================================== */

    public RuntimeSupport.Hook dumpShutdownHook() {
        // The hook is only returned here, and whoever registers it decides when it runs. Isolates
        // other than the first return at once, so they never write the file.
        return isFirstIsolate -> {
            if (!isFirstIsolate) {
                // Only dump profiles of the first isolate.
                return;
            }

            if (periodicDumpingExecutor != null) {
                try {
                    // Ensure that the dump thread is stopped before the dump is done.
                    dumpLock.lock();
                    // Holding dumpLock while calling shutdownNow makes a periodic dump that is
                    // already writing finish first, and leaves no further runs scheduled
                    // afterwards.
                    periodicDumpingExecutor.shutdownNow();
                } finally {
                    dumpLock.unlock();
                }
            }

            // The final dump runs outside dumpLock, for the first isolate only, whether or not
            // periodic dumping was on.
            dump();
        };
    }

    public RuntimeSupport.Hook dumpStartupHook() {
        return isFirstIsolate -> {
            if (!isFirstIsolate) {
                // Only dump profiles of the first isolate.
                return;
            }

            // Example: a value of 30 schedules the first dump 30 seconds after startup and then
            // one every 30 seconds; 0 or the default -1 starts no thread.
            Integer dumpPeriod = Options.ProfilingDumpPeriod.getValue();
            // Any value below one returns quietly, as the option help says values below one
            // disable dumping.
            if (dumpPeriod < 1) {
                return;
            }

            // A daemon thread, so the dumper does not keep the process alive at exit; the name
            // identifies it in thread listings.
            periodicDumpingExecutor = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread thread = new Thread(r);
                thread.setDaemon(true);
                thread.setName("PGOPeriodicDumper");
                return thread;
            });

            // With scheduleAtFixedRate, a run that takes longer than the period delays the next
            // one rather than overlapping it. The lock also orders periodic dumps against the
            // shutdown hook.
            periodicDumpingExecutor.scheduleAtFixedRate(() -> {
                try {
                    // Ensure that a dump is not done until the previous one ends.
                    dumpLock.lock();
                    dump();
                } finally {
                    dumpLock.unlock();
                }
            }, dumpPeriod, dumpPeriod, TimeUnit.SECONDS);
        };
    }

    /**
     * Writes the profile to the configured file; a bad path from getPath or any failure while
     * writing ends in a fatal error.
     */
    private void dump() {
        // Gets the absolute file path.
        Path path = getPath();

        long startTime = System.nanoTime();
        String prefix = String.format("profile-%d", startTime);
        // The temporary file goes in the target's own directory, so the later move stays on one
        // file system, which ATOMIC_MOVE needs. The start-time prefix plus the unique part added
        // by createTempFile keeps it from clashing with other dumps.
        try {
            // Creates a temporary file to save the profile.
            Path tempFile = Files.createTempFile(path.getParent(), prefix, PROFILES_DUMP_FILE_EXTENSION);
            try (FileOutputStream stream = new FileOutputStream(tempFile.toFile())) {
                dump(stream);
            }
            // The move happens after the stream is closed, so all profile bytes are on disk.
            tryAtomicMove(tempFile, path);
        } catch (Exception e) {
            // Checked and runtime failures alike become a fatal error, so the target is never
            // replaced by a partly written profile.
            throw VMError.shouldNotReachHere("Error during profile writing", e);
        } finally {
            long endTime = System.nanoTime();
            if (Options.ProfilingDumpVerbose.getValue()) {
                // Runs in finally, so the timing line is printed even when the dump failed.
                // toMillis truncates, e.g. 2,700,000 ns prints as 2 ms.
                System.err.println("[dumped profile to " + path + " in " + TimeUnit.NANOSECONDS.toMillis(endTime - startTime) + " ms]");
            }
        }
    }

    private static Path getPath() {
        // A relative option value resolves against the working directory, so the default becomes
        // default.iprof there.
        Path path = Paths.get(ProfilingInstrumentationProfile.Options.ProfilesDumpFile.getValue()).toAbsolutePath();
        // An existing regular file is allowed and will be replaced; only an existing directory is
        // rejected. The parent must already exist, because createTempFile writes into it and
        // nothing here creates it.
        VMError.guarantee(!Files.exists(path) || !Files.isDirectory(path), "Profile dump path is a directory: %s. Please be sure that profile points to a file.", path.toAbsolutePath());
        VMError.guarantee(path.getParent() != null && Files.exists(path.getParent()), "Directory %s does not exist. Please be sure that the profile dump path is correct.", path.toAbsolutePath());
        return path;
    }

    private static void tryAtomicMove(Path temporaryProfile, Path profilePath) throws IOException {
        try {
            // ATOMIC_MOVE lets readers see either the old file or the complete new one, and
            // REPLACE_EXISTING lets each periodic dump overwrite the previous profile.
            Files.move(temporaryProfile, profilePath, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            System.err.printf("WARNING: Could not move temporary PGO profile (%s) to (%s) atomically. " +
                    "This might result in inconsistencies while reading the file.%n", temporaryProfile.toAbsolutePath(), profilePath.toAbsolutePath());
            // Fallback when the file system cannot rename atomically: the profile is still
            // written, but a reader may catch it mid-replacement, hence the warning.
            Files.move(temporaryProfile, profilePath, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
