/*
 * Connects path profiling to the profiling counters. The registry builds its counter store through
 * PathProfilingCountersFactory, hands its two lookup maps to a SubstratePathProfiler, and later
 * turns recorded path events back into per-counter values. buildCounterMap is the shared core:
 * each event's checksum selects a map from path to counter indexes, and the event count is added
 * to every listed index. restoreCounters writes those sums into
 * PgoInstrumentationSupport.counters(), while generateReport compares them with the values already
 * there. initialize seeds the maps and clear empties them, so initialize has to run again after
 * clear before checksum 0 is looked up.
 */
package com.oracle.svm.enterprise.pgocounters.profiles;

import com.oracle.graal.enterprise.counters.CpuLocalCounters;
import com.oracle.graal.enterprise.counters.ProfilingCountersFactory;
import com.oracle.graal.enterprise.instrumentation.AbstractPathProfilingRegistry;
import com.oracle.graal.enterprise.instrumentation.AbstractPathProfilingRegistry.EventReader;
import com.oracle.graal.enterprise.instrumentation.AbstractPathProfilingRegistry.ProfileEvent;
import com.oracle.graal.enterprise.pathprofiling.PathProfiler;
import com.oracle.graal.enterprise.pathprofiling.PathProfilingInstrumentation;
import com.oracle.svm.core.c.CGlobalData;
import com.oracle.svm.core.option.HostedOptionValues;
import com.oracle.svm.enterprise.pgocounters.PgoInstrumentationSupport;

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

public class PathProfilingRegistry extends AbstractPathProfilingRegistry {
    /*
     * Per checksum, maps a path to the indexes of the counters it updates.
     */
    private final ConcurrentHashMap<Long, Map<Long, int[]>> counterIndexes = new ConcurrentHashMap<>();
    /**
     * Maps a counter index to its descriptive information; generateReport attaches the entry for
     * each mismatched index to its CounterError, and an index with no entry gives null.
     */
    private final ConcurrentHashMap<Integer, ProfilingCounterInformation> counterInformation = new ConcurrentHashMap<>();

    /**
     * The limits passed to the superclass come from the hosted option values, so the registry can
     * only be created where HostedOptionValues.singleton() is available.
     */
    public PathProfilingRegistry() {
        super(true,
                PathProfilingInstrumentation.Options.PathProfileMaxTotalCounters.getValue(HostedOptionValues.singleton()),
                PathProfiler.Options.PathProfileDumpFile.getValue(HostedOptionValues.singleton()),
                CpuLocalCounters.Options.MaxCpuLocalsPerCounter.getValue(HostedOptionValues.singleton()));
    }

    /**
     * The cast requires the context's counters to be PathProfilingCounters, as createFactory
     * produces; createCounterData returns null when the PGOPathProfile option is off.
     */
    public CGlobalData<CLongPointer> getCounterData() {
        return ((PathProfilingCounters) profilingContext.getCounters()).createCounterData();
    }

    @Override
    protected ProfilingCountersFactory<Long> createFactory() {
        return new PathProfilingCountersFactory<>();
    }

    /*
     * Create the profiler using the path profiling context.
     */
    public PathProfiler createProfiler(OptionValues options) {
        // The options argument is not read; the profiler receives the registry's context, profile
        // data and both maps.
        return new SubstratePathProfiler(profilingContext, profileData, counterIndexes, counterInformation);
    }

    @Override
    public void initialize() {
        // Seeds checksum 0 with an empty path map so events with that checksum pass the assertion
        // in buildCounterMap, and stores placeholder information under the negative keys -1 and
        // -2.
        counterIndexes.put(0L, new HashMap<>());
        counterInformation.put(-1, ProfilingCounterInformation.of("", 0));
        counterInformation.put(-2, ConditionalCounterInformation.ofConditional("", 0, 0));
    }

    public void clear() {
        // This also removes the entries seeded by initialize.
        counterIndexes.clear();
        counterInformation.clear();
    }
    @Override
    public void restoreCounters(DebugContext debug) {
        debug.log(profilingContext.getPathProfile().dump());
        // Events come from the inherited reader; their summed counts per counter index replace,
        // rather than add to, the values currently in memory.
        EconomicMap<Integer, Long> replacedCounters = buildCounterMap(getEventReader().readEvents());
        MapCursor<Integer, Long> counters = replacedCounters.getEntries();
        // CLongPointer.write takes an element index, so index n addresses the n-th 64-bit counter,
        // not a byte offset.
        while (counters.advance()) {
            int index = counters.getKey();
            long value = counters.getValue();
            ((CLongPointer) PgoInstrumentationSupport.counters().get()).write(index, value);
        }
        debug.log("Number of profiling counters replaced: %d",  replacedCounters.size());
    }

    @Override
    public String generateReport() {
        StringBuilder sb = new StringBuilder();
        sb.append("PGO with path-profiling").append(System.lineSeparator());
        sb.append("Report about differences between profiling counters and regenerated counters").append(System.lineSeparator());
        sb.append("---------------").append(System.lineSeparator());
        sb.append(profilingContext.getPathProfile().dump());
        // A fresh EventReader is built here instead of reusing getEventReader(), and the rebuilt
        // values are only compared, not written.
        EconomicMap<Integer, Long> replacedCounters = buildCounterMap(new EventReader(this).readEvents());
        MapCursor<Integer, Long> cursor = replacedCounters.getEntries();
        sb.append("Number of profiling counters replaced: ").append(replacedCounters.size()).append(System.lineSeparator());
        List<CounterError> counterErrors = new ArrayList<>();
        while (cursor.advance()) {
            int index = cursor.getKey();
            long value = cursor.getValue();
            // counterValue is the value currently in memory and serves as the expected value; the
            // rebuilt sum is the computed one.
            long counterValue = ((CLongPointer) PgoInstrumentationSupport.counters().get()).read(index);
            if (value != counterValue) {
                // Example: a rebuilt 90 against a counter of 100 gives |100 - 90| / 100 * 100 =
                // 10.0. A counter of 0 with a non-zero rebuilt value divides by zero in double
                // arithmetic and gives Infinity.
                counterErrors.add(CounterError.of(value, counterValue, (double) Math.abs(counterValue - value) / counterValue * 100,
                        counterInformation.get(index)));
            }
        }
        if (counterErrors.isEmpty()) {
            sb.append("No counter error found!").append(System.lineSeparator());
        } else {
            assert !replacedCounters.isEmpty();
            int totalReplacements = replacedCounters.size();
            sb.append(counterErrors.size()).append(" erroneous counters over ").append(totalReplacements).append(System.lineSeparator());
            // Ascending order makes the last element the maximum and lets the median and
            // percentile helpers index straight into the list.
            counterErrors.sort(new Comparator<CounterError>() {
                @Override
                public int compare(CounterError o1, CounterError o2) {
                    return Double.compare(o1.getError(), o2.getError());
                }
            });

            sb.append("Error found between profiling counters and counters reconstructed from path-profiles.").append(System.lineSeparator());
            sb.append("error = |computed - expected| / expected * 100").append(System.lineSeparator());
            // Prints the whole CounterError with the largest error, including its counter
            // information.
            sb.append("Max error: " + counterErrors.get(counterErrors.size() - 1)).append(System.lineSeparator());
            sb.append("Average error: " + averageError(counterErrors)).append(System.lineSeparator());
            sb.append("Median: " + medianError(counterErrors)).append(System.lineSeparator());
            sb.append("Quartile 1: " + percentileError(counterErrors, 25)).append(System.lineSeparator());
            sb.append("Quartile 3: " + percentileError(counterErrors, 75)).append(System.lineSeparator());
            sb.append("Percentile 90: " + percentileError(counterErrors, 90)).append(System.lineSeparator());
            sb.append("Percentile 95: " + percentileError(counterErrors, 95)).append(System.lineSeparator());
            sb.append("Percentile 99: " + percentileError(counterErrors, 99)).append(System.lineSeparator());
            sb.append("Max counter value from path-profiling: " + maxPathCounter(counterErrors)).append(System.lineSeparator());
            sb.append("Max counter value from profiling instrumentation: " + maxProfilingCounter(counterErrors)).append(System.lineSeparator());
            sb.append("Errors sorted in increasing order: ").append(System.lineSeparator());
            for (CounterError counterError : counterErrors) {
                sb.append(counterError).append(System.lineSeparator());
            }
        }
        sb.append(System.lineSeparator());
        return sb.toString();
    }

    private static long maxPathCounter(List<CounterError> counterErrors) {
        // Starts at Long.MIN_VALUE so any counter replaces it; here it is only called with a
        // non-empty list.
        long maxValue = Long.MIN_VALUE;
        for (CounterError counterError : counterErrors) {
            if (counterError.getPathProfileCounter() > maxValue) {
                maxValue = counterError.getPathProfileCounter();
            }
        }
        return maxValue;
    }

    private static long maxProfilingCounter(List<CounterError> counterErrors) {
        // The same scan as maxPathCounter, over the profiling-counter side.
        long maxValue = Long.MIN_VALUE;
        for (CounterError counterError : counterErrors) {
            if (counterError.getProfilingCounter() > maxValue) {
                maxValue = counterError.getProfilingCounter();
            }
        }
        return maxValue;
    }

    private static double averageError(List<CounterError> counterErrors) {
        // An empty list averages to 0 instead of dividing by zero.
        if (counterErrors.isEmpty()) {
            return 0;
        }
        double sum = 0;
        for (CounterError counterError : counterErrors) {
            sum += counterError.getError();
        }
        return (sum / (double) counterErrors.size());
    }

    private static double medianError(List<CounterError> counterErrors) {
        // Expects a non-empty list sorted by error. Example: four errors average indexes 2 and 1;
        // five errors take index 2.
        double medianError;
        if (counterErrors.size() % 2 == 0) {
            medianError = (counterErrors.get(counterErrors.size() / 2).getError() + counterErrors.get(counterErrors.size() / 2 - 1).getError()) / 2.0;
        } else {
            medianError = counterErrors.get(counterErrors.size() / 2).getError();
        }
        return medianError;
    }

    //percentile should be given between 0 and 100.
    private static double percentileError(List<CounterError> counterErrors, double percentile) {
        // Expects a non-empty sorted list. Example: with 10 errors, the 25th percentile gives
        // round(2.5) = 3, and the 99th gives round(9.9) = 10, clamped to index 9.
        int index = (int) Math.round(counterErrors.size() * percentile / 100.0);
        return counterErrors.get(Math.min(index, counterErrors.size() - 1)).getError();
    }

    private EconomicMap<Integer, Long> buildCounterMap(List<ProfileEvent> events) {
        EconomicMap<Integer, Long> replacedCounters = EconomicMap.create();
        for (ProfileEvent event : events) {
            long currentPathProfile = event.getPath();
            long crc = event.getChecksum();
            assert counterIndexes.containsKey(crc);
            // Every event's path must be listed under its checksum; a missing path gives a null
            // array, and the loop below throws NullPointerException.
            Map<Long, int[]> allCounterIndexes = counterIndexes.get(crc);
            // Retrieve counter indexes from start index
            int[] counterNumbers = allCounterIndexes.get(currentPathProfile);
            // Each path adds its full count to every counter it passes. Example: paths with
            // indexes {3, 5} and {5} and counts 10 and 4 give index 3 = 10 and index 5 = 14.
            for (int index : counterNumbers) {
                long value;
                if (replacedCounters.containsKey(index)) {
                    value = replacedCounters.get(index);
                } else {
                    value = 0;
                }
                value += event.getCount();
                replacedCounters.put(index, value);
            }
        }
        return replacedCounters;
    }

    /**
     * Records one mismatch between a rebuilt counter and the value in memory, with its percentage
     * error and the counter's information, for sorting and printing in the report.
     */
    static class CounterError {

        CounterError(long pathProfileCounter, long profilingCounter, double error, ProfilingCounterInformation profilingCounterInformation) {
            this.pathProfileCounter = pathProfileCounter;
            this.profilingCounter = profilingCounter;
            this.error = error;
            this.profilingCounterInformation = profilingCounterInformation;
        }

        private final long pathProfileCounter;
        private final long profilingCounter;
        private final double error;
        final ProfilingCounterInformation profilingCounterInformation;

        public static CounterError of(long pathCounter, long profilingCounter, double error, ProfilingCounterInformation profilingCounterInformation) {
            return new CounterError(pathCounter, profilingCounter, error, profilingCounterInformation);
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
            return "CounterError[" + "pathProfileCounter=" + pathProfileCounter + ", profilingCounter=" + profilingCounter + ", error=" + error + ", profilingCounterInformation=" + profilingCounterInformation + "]";
        }

    }
}
