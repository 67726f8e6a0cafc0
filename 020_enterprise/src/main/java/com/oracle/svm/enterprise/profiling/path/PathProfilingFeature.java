/*
 * Rebuilds base profiling counter values from path profiles. counterIndexes maps a context id and
 * a path profile id to the base counter ids that the path covers, and counterInfos describes each
 * base counter. ju seeds both maps with the single context 0 and the entries -1 and -2, and jv
 * empties them, so they hold data only between those two calls. a(DebugContext) and buildReport
 * both sum path profile values per base counter through collectCounters. The first writes the sums
 * into the runtime profile's path counter array; the second compares them with the runtime
 * profile's recorded counts and reports error statistics.
 */
package com.oracle.svm.enterprise.profiling.path;

import com.oracle.graal.phases.pathspec.DefaultPathProfilingPhase;
import com.oracle.graal.phases.pathspec.PathProfilingPhase;
import com.oracle.svm.core.c.CGlobalData;
import com.oracle.svm.core.c.CGlobalDataFactory;
import com.oracle.svm.core.option.HostedOptionValues;
import com.oracle.svm.enterprise.profiling.profiles.ProfilingRuntimeProfile;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jdk.graal.compiler.core.common.NumUtil;
import jdk.graal.compiler.debug.DebugContext;
import jdk.graal.compiler.options.OptionValues;

import org.graalvm.collections.EconomicMap;
import org.graalvm.nativeimage.c.type.CLongPointer;
import org.graalvm.nativeimage.c.type.WordPointer;

/** Enable path profiling. */
public class PathProfilingFeature extends com.oracle.graal.compiler.enterprise.f {

    /**
     * Symbol name of the word-sized C global data that jt creates.
     */
    private static final String pathProfilingName = "path-profiling";

    /**
     * Contains for each context (identified by a {@code long} value) the indexes to the base
     * profiling counters. It maps the path profile id to the array containing all the indexes.
     */
    private final ConcurrentHashMap<Long, Map<Long, int[]>> counterIndexes = new ConcurrentHashMap<>();

    /**
     * Contains information about the base profiling counters, including the two default entries
     * -1 and -2.
     */
    private final ConcurrentHashMap<Integer, CounterInformation> counterInfos = new ConcurrentHashMap<>();

    /**
     * The three non-literal superclass arguments all come from the hosted option values singleton,
     * so they are fixed when the feature is constructed.
     */
    public PathProfilingFeature() {
        super(true, DefaultPathProfilingPhase.d.uA.getValue(HostedOptionValues.singleton()), PathProfilingPhase.c.va
                        .getValue(HostedOptionValues.singleton()), com.oracle.graal.phases.pathspec.collection.f.a.t(HostedOptionValues.singleton()));
    }

    @Override
    public CGlobalData<WordPointer> jt() {
        return CGlobalDataFactory.createWord(pathProfilingName);
    }

    @Override
    protected com.oracle.graal.phases.pathspec.collection.e<Long> a(long idCtx) {
        // idCtx is ignored, so every context gets its own fresh PathCounterFactory.
        return new PathCounterFactory<>();
    }

    @Override
    public PathProfilingPhase a(OptionValues value) {
        // Hands the phase this feature's counterIndexes and counterInfos instances, which are the
        // same maps that collectCounters and buildReport read later.
        return new ProfilingPathProfilePhase(ai, aj, counterIndexes, counterInfos);
    }

    /**
     * Must run before collectCounters, whose assert requires every profile's context key to be
     * present; 0 is the only context key put here.
     */
    @Override
    public void ju() {
        // only one context -> 0L
        counterIndexes.put(0L, new HashMap<>());
        // Default entries: -1 is a plain CounterInformation and -2 a
        // ConditionalCounterInformation, both with an empty string and zero values.
        counterInfos.put(-1, new CounterInformation("", 0));
        counterInfos.put(-2, new ConditionalCounterInformation("", 0, 0));
    }

    @Override
    public void jv() {
        // After this call collectCounters finds no context map until ju runs again.
        counterIndexes.clear();
        counterInfos.clear();
    }

    /**
     * Regenerate the profiling counters from the path profiles and write them into the runtime
     * profile.
     *
     * @param debug initialized {@link DebugContext}
     */
    @Override
    public void a(DebugContext debug) {
        debug.log(ai.fp().fu());

        // Sums the profiles from b().j() into one value per base counter id.
        var replacements = collectCounters(b().j());
        var it = replacements.getEntries();

        // Each entry overwrites the slot id of the long array that the runtime profile's path
        // counter word points to. Ids missing from the map keep their old values.
        while (it.advance()) {
            int id = it.getKey();
            long counterValue = it.getValue();
            ((CLongPointer) ((WordPointer) ProfilingRuntimeProfile.instance().data().getPathCounters().get()).read()).write(id, counterValue);
        }

        debug.log("Number of profiling counters replaced: %d", replacements.size());
    }

    /**
     * Unlike a(DebugContext), this writes nothing back. It reads the profiles through a new
     * f.b(this).j() instead of b().j() and compares each summed value with the count recorded for
     * the same id.
     */
    public String buildReport() {

        StringBuilder result = new StringBuilder();
        result.append("PGO with path-profiling").append(System.lineSeparator());
        result.append("Report about differences between profiling counters and regenerated counters").append(System.lineSeparator());
        result.append("---------------").append(System.lineSeparator());
        result.append(ai.fp().fu());

        var replacements = collectCounters(new com.oracle.graal.compiler.enterprise.f.b(this).j());
        var it = replacements.getEntries();

        result.append("Number of profiling counters replaced: ").append(replacements.size()).append(System.lineSeparator());

        List<CounterError> errors = new ArrayList<>();
        while (it.advance()) {
            int id = it.getKey();
            long counterValue = it.getValue();
            // getCounts(id, 1)[0] is the single recorded count for base counter id, and it is the
            // expected value in the comparison.
            long profilingCounter = ProfilingRuntimeProfile.instance().data().getCounts(id, 1)[0];

            if (counterValue != profilingCounter) {
                // Gives the error in percent of the recorded count: recorded 200 and reconstructed
                // 150 give |200 - 150| / 200 * 100 = 25.0. A recorded count of 0 with a different
                // sum divides by zero in double arithmetic and gives Infinity.
                double error = (double) NumUtil.unsafeAbs(profilingCounter - counterValue) / profilingCounter * 100;
                // counterInfos.get(id) returns null for an id with no stored description, and
                // toString then prints null.
                errors.add(CounterError.create(counterValue, profilingCounter, error, counterInfos.get(id)));
            }
        }

        if (errors.isEmpty()) {
            result.append("No counter error found!").append(System.lineSeparator());
        } else {
            assert !replacements.isEmpty();
            int totalCounters = replacements.size();
            result.append(errors.size()).append(" erroneous counters over ").append(totalCounters).append(System.lineSeparator());
            // The max, median and percentile lines below rely on this ascending order.
            errors.sort(Comparator.comparingDouble(CounterError::getError));
            result.append("Error found between profiling counters and counters reconstructed from path-profiles.").append(System.lineSeparator());
            result.append("error = |computed - expected| / expected * 100").append(System.lineSeparator());
            result.append("Max error: ").append(errors.get(errors.size() - 1)).append(System.lineSeparator());
            result.append("Average error: ").append(averageError(errors)).append(System.lineSeparator());
            result.append("Median: ").append(medianError(errors)).append(System.lineSeparator());
            result.append("Quartile 1: ").append(percentileError(errors, 25)).append(System.lineSeparator());
            result.append("Quartile 3: ").append(percentileError(errors, 75)).append(System.lineSeparator());
            result.append("Percentile 90: ").append(percentileError(errors, 90)).append(System.lineSeparator());
            result.append("Percentile 95: ").append(percentileError(errors, 95)).append(System.lineSeparator());
            result.append("Percentile 99: ").append(percentileError(errors, 99)).append(System.lineSeparator());
            result.append("Max counter value from path-profiling: ").append(maxPathCounter(errors)).append(System.lineSeparator());
            result.append("Max counter value from profiling instrumentation: ").append(maxProfilingCounter(errors)).append(System.lineSeparator());
            result.append("Errors sorted in increasing order: ").append(System.lineSeparator());

            for (CounterError e : errors) {
                result.append(e).append(System.lineSeparator());
            }
        }

        result.append(System.lineSeparator());
        return result.toString();
    }

    /**
     * Looks only at the counters that have errors. An empty list would yield Long.MIN_VALUE, but
     * buildReport calls this only when errors is non-empty.
     */
    private static long maxPathCounter(List<CounterError> errors) {
        long max = Long.MIN_VALUE;
        for (CounterError e : errors) {
            if (e.getPathProfileCounter() > max) {
                max = e.getPathProfileCounter();
            }
        }
        return max;
    }

    private static long maxProfilingCounter(List<CounterError> errors) {
        long max = Long.MIN_VALUE;
        for (CounterError e : errors) {
            if (e.getProfilingCounter() > max) {
                max = e.getProfilingCounter();
            }
        }
        return max;
    }

    /**
     * Arithmetic mean of the error percentages; returns 0.0 for an empty list.
     */
    private static double averageError(List<CounterError> errors) {
        if (errors.isEmpty()) {
            return 0.0;
        }
        double res = 0.0;
        for (CounterError e : errors) {
            res += e.getError();
        }
        return res / errors.size();
    }

    /**
     * Expects errors to be sorted ascending and non-empty, since an empty list reaches get(0).
     * With 4 errors it averages indexes 2 and 1; with 5 it returns index 2.
     */
    private static double medianError(List<CounterError> errors) {
        if (errors.size() % 2 == 0) {
            return (errors.get(errors.size() / 2).getError() + errors.get((errors.size() / 2) - 1).getError()) / 2.0;
        } else {
            return errors.get(errors.size() / 2).getError();
        }

    }

    /**
     * Expects errors to be sorted and non-empty. With 10 errors and percentile 95, round(9.5) = 10
     * is clamped to 9; with percentile 25, round(2.5) = 3.
     */
    private static double percentileError(List<CounterError> errors, double percentile) {
        // rounding can reach the list size, so stay on the last element
        int index = Math.min((int) Math.round(errors.size() * percentile / 100.0), errors.size() - 1);
        return errors.get(index).getError();
    }

    /**
     * Holds one mismatch: the reconstructed value, the recorded value, the percent error and the
     * counter's description. The report prints it through toString.
     */
    static class CounterError {

        private final long pathProfileCounter;

        private final long profilingCounter;
        private final double error;
        final CounterInformation profilingCounterInformation;

        CounterError(long pathProfileCounter, long profilingCounter, double error, CounterInformation profilingCounterInformation) {
            this.pathProfileCounter = pathProfileCounter;
            this.profilingCounter = profilingCounter;
            this.error = error;
            this.profilingCounterInformation = profilingCounterInformation;
        }

        public static CounterError create(long pathProfileCounter, long profilingCounter, double error, CounterInformation profilingCounterInformation) {
            return new CounterError(pathProfileCounter, profilingCounter, error, profilingCounterInformation);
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

        @Override
        public String toString() {
            return "CounterError[" + "pathProfileCounter=" + pathProfileCounter + ", " + "profilingCounter=" + profilingCounter + ", " + "error=" + error + ", " +
                            "profilingCounterInformation=" + profilingCounterInformation + ']';
        }

    }

    /**
     * Take all base counter ids and map each to a single {@link Long counter value}. Note that a
     * base counter can be used in multiple path profiles.
     *
     * @return The base counter ids mapped to their counter values.
     */
    private EconomicMap<Integer, Long> collectCounters(List<com.oracle.graal.compiler.enterprise.f.a> pathProfiles) {
        // Each listed counter starts at zero and accumulates across profiles. If two profiles both
        // list counter 7 and add 3 and 5, counter 7 ends at 8.
        EconomicMap<Integer, Long> collector = EconomicMap.create();

        for (var pathProfile : pathProfiles) {
            long pathId = pathProfile.h();
            long contextId = pathProfile.g();
            // The context must already be registered, and ju registers only context 0.
            assert counterIndexes.containsKey(contextId);

            // Every profile passed in needs a counter id array stored under its pathId within its
            // context.
            int[] counterIds = counterIndexes.get(contextId).get(pathId);

            // An id that appears twice in one array receives the profile's value twice.
            for (int ctr : counterIds) {
                long counterValue = 0;
                if (collector.containsKey(ctr)) {
                    counterValue = collector.get(ctr);
                }
                counterValue += pathProfile.i();
                collector.put(ctr, counterValue);
            }
        }
        return collector;
    }
}
