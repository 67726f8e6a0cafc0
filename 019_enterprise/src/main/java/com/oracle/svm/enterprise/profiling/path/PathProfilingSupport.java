/*
 * Sets up path profiling for profile-guided builds and turns recorded path counts back into the
 * regular profiling counters. It creates the phase with two shared maps: per graph, each path's
 * list of counter ids, and per counter id, where that counter came from; the phase fills both
 * while instrumenting. After a run, e sums each path's count into every counter on that path and
 * overwrites the counters block, while buildReport does the same sums but compares them with the
 * stored counters. initialize seeds placeholder entries and reset empties both maps.
 */
package com.oracle.svm.enterprise.profiling.path;

import com.oracle.graal.phases.pathspec.DefaultPathProfilingPhase;
import com.oracle.graal.phases.pathspec.PathProfilingPhase;
import com.oracle.svm.core.c.CGlobalData;
import com.oracle.svm.core.option.HostedOptionValues;
import com.oracle.svm.enterprise.profiling.profiles.ProfilingInstrumentationProfile;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.graalvm.collections.EconomicMap;
import org.graalvm.collections.MapCursor;
import jdk.graal.compiler.debug.DebugContext;
import jdk.graal.compiler.options.OptionValues;
import org.graalvm.nativeimage.c.type.CLongPointer;

public class PathProfilingSupport extends com.oracle.graal.compiler.enterprise.f {

    /**
     * Filled by the phase as graph id to path number to counter ids on that path; computeCounters
     * reads it with the two ids taken from each recorded entry.
     */
    private final ConcurrentHashMap<Long, Map<Long, int[]>> graphPathProfiles;
    // mapping counter-id -> profiling counter information
    // counter-id is == to the index in the CGlobalData
    private final ConcurrentHashMap<Integer, ProfilingCounterInformation> counterInformationById;

    public PathProfilingSupport() {
        // All three values are read from hosted options at construction, including the option
        // CounterAllocator reads as its counter limit, so those options must be set first.
        super(true,
                DefaultPathProfilingPhase.d.rR.getValue(HostedOptionValues.singleton()),
                PathProfilingPhase.c.su.getValue(HostedOptionValues.singleton()),
                com.oracle.graal.phases.pathspec.collection.f.a.tf.getValue(HostedOptionValues.singleton())
        );
        this.graphPathProfiles = new ConcurrentHashMap<>();
        this.counterInformationById = new ConcurrentHashMap<>();
    }

    public CGlobalData<CLongPointer> getCounterData() {
        // Assumes the allocator returned by eC is a CounterAllocator; any other type throws
        // ClassCastException.
        return ((CounterAllocator) ak.eC()).getCounterData();
    }

    @Override
    protected com.oracle.graal.phases.pathspec.collection.e<Long> g() {
        return new ProfilingPathCollection<>();
    }

    @Override
    public PathProfilingPhase a(OptionValues v) {
        // Both maps are passed by reference, so what the phase records is exactly what
        // computeCounters and buildReport later read.
        return new ProfilingPathProfilePhase(ak, al, graphPathProfiles, counterInformationById);
    }

    public void initialize() {
        // Keys 0, -1 and -2 get placeholder entries with empty context; reset removes them too, so
        // initialize must run again after a reset.
        graphPathProfiles.put(0L, new HashMap<>());
        counterInformationById.put(-1, new ProfilingCounterInformation("", 0));
        counterInformationById.put(-2, new ProfilingConditionalCounterInformation("", 0, 0));
    }

    public void reset() {
        graphPathProfiles.clear();
        counterInformationById.clear();
    }

    @Override
    public void e(DebugContext debug) {
        debug.log(ak.eD().eJ());
        // Each sum overwrites the counter at its index; counters that lie on no recorded path keep
        // their old value.
        EconomicMap<Integer, Long> counters = computeCounters(b().k());
        MapCursor<Integer, Long> cursor = counters.getEntries();
        while (cursor.advance()) {
            int index = cursor.getKey();
            long count = cursor.getValue();
            CGlobalData<CLongPointer> data = ProfilingInstrumentationProfile.instance().data().counters();
            data.get().write(index, count);
        }
        debug.log("Number of profiling counters replaced: %d",
                counters.size());
    }

    public String buildReport() {
        StringBuilder report = new StringBuilder();
        report.append("PGO with path-profiling").append(System.lineSeparator());
        report.append("Report about differences between profiling counters and regenerated counters").append(System.lineSeparator());
        report.append("---------------").append(System.lineSeparator());
        report.append(ak.eD().eJ());
        // Uses a fresh b for this object instead of b() and only reads the counters block, so
        // building the report leaves stored counts unchanged.
        EconomicMap<Integer, Long> counters = computeCounters(new com.oracle.graal.compiler.enterprise.f.b(this).k());
        MapCursor<Integer, Long> cursor = counters.getEntries();
        report.append("Number of profiling counters replaced: ").append(counters.size()).append(System.lineSeparator());
        List<CounterError> counterErrors = new ArrayList<>();
        while (cursor.advance()) {
            int index = cursor.getKey();
            long expectedCount = cursor.getValue();
            long actualCount = ProfilingInstrumentationProfile.instance().data().counters().get().read(index);
            if (expectedCount != actualCount) {
                // The error divides by the stored counter: sum 90 against stored 100 gives 10.0,
                // and a stored 0 with a non-zero sum gives positive infinity, which sorts last.
                counterErrors.add(CounterError.create(expectedCount, actualCount, (double) Math.abs(actualCount - expectedCount) / actualCount * 100,
                        counterInformationById.get(index)));
            }
        }
        if (counterErrors.isEmpty()) {
            report.append("No counter error found!").append(System.lineSeparator());
        } else {
            assert !counters.isEmpty();
            int maxErrorNumber = counters.size();
            report.append(counterErrors.size()).append(" erroneous counters over ").append(maxErrorNumber).append(System.lineSeparator());
            // Ascending order makes the last element the maximum and lets the median and
            // percentile helpers index the list directly.
            counterErrors.sort(Comparator.comparingDouble(CounterError::getError));
            report.append("Error found between profiling counters and counters reconstructed from path-profiles.").append(System.lineSeparator());
            report.append("error = |computed - expected| / expected * 100").append(System.lineSeparator());
            report.append("Max error: ").append(counterErrors.get(counterErrors.size() - 1)).append(System.lineSeparator());
            report.append("Average error: ").append(averageError(counterErrors)).append(System.lineSeparator());
            report.append("Median: ").append(medianError(counterErrors)).append(System.lineSeparator());
            report.append("Quartile 1: ").append(percentileError(counterErrors, 25.)).append(System.lineSeparator());
            report.append("Quartile 3: ").append(percentileError(counterErrors, 75.)).append(System.lineSeparator());
            report.append("Percentile 90: ").append(percentileError(counterErrors, 90.)).append(System.lineSeparator());
            report.append("Percentile 95: ").append(percentileError(counterErrors, 95.)).append(System.lineSeparator());
            report.append("Percentile 99: ").append(percentileError(counterErrors, 99.)).append(System.lineSeparator());
            report.append("Max counter value from path-profiling: ").append(maxPathCounter(counterErrors)).append(System.lineSeparator());
            report.append("Max counter value from profiling instrumentation: ").append(maxProfilingCounter(counterErrors)).append(System.lineSeparator());
            report.append("Errors sorted in increasing order: ").append(System.lineSeparator());
            for (CounterError counterError : counterErrors) {
                report.append(counterError).append(System.lineSeparator());
            }
        }
        report.append(System.lineSeparator());
        return report.toString();
    }

    private static long maxPathCounter(List<CounterError> counterErrors) {
        // Starts at Long.MIN_VALUE, which is what an empty list returns; buildReport only calls it
        // with at least one error.
        long maxCounter = Long.MIN_VALUE;
        for (CounterError counterError : counterErrors) {
            if (counterError.getPathProfileCounter() > maxCounter) {
                maxCounter = counterError.getPathProfileCounter();
            }
        }
        return maxCounter;
    }

    private static long maxProfilingCounter(List<CounterError> counterErrors) {
        long maxCounter = Long.MIN_VALUE;
        for (CounterError counterError : counterErrors) {
            if (counterError.getProfilingCounter() > maxCounter) {
                maxCounter = counterError.getProfilingCounter();
            }
        }
        return maxCounter;
    }

    private static double averageError(List<CounterError> errors) {
        if (errors.isEmpty()) {
            return 0d;
        }
        double total = 0;
        for (CounterError counterError : errors) {
            total += counterError.getError();
        }
        return total / errors.size();
    }

    /**
     * Expects a sorted, non-empty list: for 4 errors it averages indices 1 and 2, for 5 it takes
     * index 2.
     */
    private static double medianError(List<CounterError> errors) {
        double median;
        if (errors.size() % 2 == 0) {
            median = (errors.get(errors.size() / 2).getError() + errors.get(errors.size() / 2 - 1).getError()) / 2;
        } else {
            median = errors.get(errors.size() / 2).getError();
        }
        return median;
    }

    /**
     * Example: 10 errors at 95 rounds 9.5 to 10, which is capped to index 9; at 25, 2.5 rounds up
     * to index 3.
     */
    private static double percentileError(List<CounterError> errors, double percentile) {
        // rounding may reach the list size, so the index is capped at the last element
        int index = Math.min(errors.size() - 1, (int) Math.round(errors.size() * percentile / 100));
        return errors.get(index).getError();
    }

    /**
     * Adds each entry's count j() to every counter id listed for its path. Example: count 5 on a
     * path with ids 3 and 7 plus count 2 on a path with id 3 gives 3 to 7 and 7 to 5; an id listed
     * twice on one path is added twice. Both map lookups must succeed or the loop throws
     * NullPointerException.
     */
    private EconomicMap<Integer, Long> computeCounters(List<com.oracle.graal.compiler.enterprise.f.a> entries) {
        EconomicMap<Integer, Long> results = EconomicMap.create();
        // counters to root map
        for (com.oracle.graal.compiler.enterprise.f.a entry : entries) {
            long graphId = entry.i();
            long pathID = entry.h();
            assert graphPathProfiles.containsKey(pathID);
            for (int counterId : graphPathProfiles.get(pathID).get(graphId)) {
                long count = results.containsKey(counterId) ? results.get(counterId) : 0L;
                count += entry.j();
                results.put(counterId, count);
            }
        }
        return results;
    }

    /**
     * One mismatched counter: pathProfileCounter is the sum rebuilt from paths, profilingCounter
     * the value read from the counters block, and error the percentage computed in buildReport.
     */
    static class CounterError {
        private final long pathProfileCounter;
        private final long profilingCounter;
        private final double error;
        final ProfilingCounterInformation profilingCounterInformation;

        CounterError(long pathProfileCounter, long profilingCounter, double error, ProfilingCounterInformation profilingCounterInformation) {
            this.pathProfileCounter = pathProfileCounter;
            this.profilingCounter = profilingCounter;
            this.error = error;
            this.profilingCounterInformation = profilingCounterInformation;
        }

        public static CounterError create(long expectedCount, long actualCount, double error, ProfilingCounterInformation counterInformation) {
            return new CounterError(expectedCount, actualCount, error, counterInformation);
        }

        public long getPathProfileCounter() {
            return pathProfileCounter;
        }

        public long getProfilingCounter() {
            return profilingCounter;
        }

        public double getError() {
            return error;
        }

        public ProfilingCounterInformation getProfilingCounterInformation() {
            return profilingCounterInformation;
        }

        @Override
        public String toString() {
            return "CounterError[" +
                    "pathProfileCounter=" + pathProfileCounter + ", " +
                    "profilingCounter=" + profilingCounter + ", " +
                    "error=" + error + ", " +
                    "profilingCounterInformation=" + profilingCounterInformation + ']';
        }
    }
}
