/*
 * Starts, for the first isolate only, a daemon thread that writes the collected profile to the
 * configured path at a fixed period, and stops it at teardown. Both hooks share the executor
 * field, which stays null when dumping is off or the isolate is not the first, so teardown then
 * does nothing.
 */
package com.oracle.svm.enterprise.profiling.framework;

import com.oracle.svm.guest.staging.jdk.RuntimeSupport;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Dumps the profiles periodically to a file, every {@code ProfilingDumpPeriod} seconds.
 */
public final class PeriodicProfileDumper {
    private ScheduledExecutorService periodicDumpingExecutor;

    /**
     * Dumps in the specified place.
     */
    private static void dump() {
        // Each run builds a default dumper from ProfilingData.singleton(),
        // ProfilingData.toAnalysisMethodId() and the exception option, then writes it to
        // ProfilingData.getPath() with the verbosity option.
        ProfileDumper.dumpToFile(
                        ProfileDumper.createDefault(ProfilingData.singleton(), ProfilingData.toAnalysisMethodId(), ProfileDumper.Options.ProfilesIncludeException.getValue()),
                        ProfilingData.getPath(),
                        ProfilingData.Options.ProfilingDumpVerbose.getValue());
    }

    public RuntimeSupport.Hook startupHook() {
        return isFirstIsolate -> {
            if (!isFirstIsolate) {
                return;
            }
            var periodLenValue = ProfilingData.Options.ProfilingDumpPeriod.getValue();
            // A period below 1 second, including 0 or a negative value, turns periodic dumping
            // off.
            if (periodLenValue < 1) {
                return;
            }
            periodicDumpingExecutor = Executors.newSingleThreadScheduledExecutor(r -> {
                var workerThread = new Thread(r);
                // A daemon thread does not keep the process alive at exit.
                workerThread.setDaemon(true);
                workerThread.setName("PGOPeriodicDumper");
                return workerThread;
            });

            // The first dump comes one period after startup, so a period of 30 dumps at 30, 60, 90
            // seconds; if a dump throws, the executor suppresses all later runs.
            periodicDumpingExecutor.scheduleAtFixedRate(PeriodicProfileDumper::dump, periodLenValue, periodLenValue, TimeUnit.SECONDS);

        };
    }

    public RuntimeSupport.Hook teardownHook() {
        return isFirstIsolate -> {
            if (!isFirstIsolate) {
                return;
            }
            if (periodicDumpingExecutor != null) {
                // shutdown cancels future periodic runs but does not wait for a dump already in
                // progress.
                periodicDumpingExecutor.shutdown();
            }
        };
    }
}
