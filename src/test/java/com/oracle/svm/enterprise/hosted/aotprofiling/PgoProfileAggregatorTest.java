package com.oracle.svm.enterprise.hosted.aotprofiling;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import com.oracle.graal.pointsto.meta.AnalysisMethod;
import com.oracle.svm.core.util.UserError;
import com.oracle.svm.enterprise.hosted.MethodKey;

/** The profile merger: counts of the same calling context from several profiles add up in one tree. */
class PgoProfileAggregatorTest {
    private final AnalysisMethod m = method(1, "m");
    private final AnalysisMethod n = method(2, "n");

    private static List<MethodKey> path(Object... methodAndIndex) {
        MethodKey[] keys = new MethodKey[methodAndIndex.length / 2];
        for (int i = 0; i < keys.length; i++) {
            keys[i] = MethodKey.of((AnalysisMethod) methodAndIndex[2 * i], (Integer) methodAndIndex[2 * i + 1]);
        }
        return List.of(keys);
    }

    private PgoProfileAggregator aggregator(Map<List<MethodKey>, List<long[]>> entries, Map<List<MethodKey>, List<long[]>> branches) {
        return new PgoProfileAggregator(entries, branches, Map.of(), Map.of());
    }

    @Test
    void mergesEntryAndBranchCountsByContext() {
        PgoProfileAggregator aggregator = aggregator(
                        Map.of(path(m, 0), List.of(new long[]{5}, new long[]{3}), path(m, 0, n, 7), List.of(new long[]{2})),
                        Map.of(path(n, 0), List.of(new long[]{0, 10, 4, 1, 12, 6}, new long[]{0, 10, 1, 1, 12, 2})));

        TreeMap<List<MethodKey>, Long> entries = aggregator.getEntryCountsByContext(m, 0).orElseThrow();
        assertEquals(List.of(8L, 2L), List.copyOf(entries.values()));
        assertEquals(path(m, 0, n, 7), entries.lastKey());
        assertEquals(10, aggregator.getTotalEntryCount());

        assertArrayEquals(new long[]{0, 10, 5, 1, 12, 8}, aggregator.findBranchCounts(path(n, 0)).orElseThrow());
        assertEquals(13, aggregator.getTotalBranchCount());
        // A context that leaves the tree falls back to the deepest node it matched.
        assertArrayEquals(new long[]{0, 10, 5, 1, 12, 8}, aggregator.findBranchCounts(path(n, 0, m, 3)).orElseThrow());
        assertEquals(1, aggregator.partialLookups.get());
        assertEquals(true, aggregator.findBranchCounts(path(m, 9)).isEmpty());
    }

    @Test
    void refusesNegativeCounters() {
        assertThrows(UserError.UserException.class, () -> aggregator(Map.of(path(m, 0), List.of(new long[]{-1})), Map.of()));
        assertThrows(UserError.UserException.class, () -> aggregator(Map.of(), Map.of(path(n, 0), List.of(new long[]{0, 10, 4}, new long[]{0, 10, -2}))));
    }

    /** An analysis method that has only its id and name. */
    private static AnalysisMethod method(int id, String name) {
        AnalysisMethod method = mock(AnalysisMethod.class);
        when(method.getId()).thenReturn(id);
        when(method.getName()).thenReturn(name);
        when(method.format(anyString())).thenReturn(name);
        return method;
    }
}
