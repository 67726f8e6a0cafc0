/*
 * Sets up a call-edge map and mocked call-count profiles for four methods, plus one method that
 * has neither, then checks the order each of two layouters produces. The edges are a->b 10, b->c 5
 * and c->d 8, and the counts are a 5, b 9, c 1 and d 7. Both layouters read these through
 * ImageSingletons.
 */
package com.oracle.svm.enterprise.hosted.code.layout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.graalvm.collections.EconomicMap;
import org.graalvm.collections.Equivalence;
import org.graalvm.nativeimage.ImageSingletons;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.oracle.svm.enterprise.hosted.pgo.profiles.PGOProfilesLookup;
import com.oracle.svm.hosted.meta.HostedMethod;

import jdk.graal.compiler.code.CompilationResult;

/** The PGO layouters order the compiled methods from the call edges and call counts of a build. */
class CodeSectionLayoutersTest {
    final HostedMethod a = mock(HostedMethod.class);
    final HostedMethod b = mock(HostedMethod.class);
    final HostedMethod c = mock(HostedMethod.class);
    final HostedMethod d = mock(HostedMethod.class);
    final HostedMethod unprofiled = mock(HostedMethod.class);
    final Map<HostedMethod, CompilationResult> compilations = new LinkedHashMap<>();

    @BeforeEach
    void recordEdgesAndCounts() {
        ImageSingletons.clear();
        CallEdgeMap edges = new CallEdgeMap();
        // Each record call gives a caller its callee map of edge weights.
        edges.record(a, callees(b, 10L));
        edges.record(b, callees(c, 5L));
        edges.record(c, callees(d, 8L));
        // d calls nothing but still gets an entry, an empty one, so every profiled method has an
        // edge record.
        edges.record(d, EconomicMap.create(Equivalence.IDENTITY));
        ImageSingletons.add(CallEdgeMap.class, edges);
        PGOProfilesLookup lookup = mock(PGOProfilesLookup.class);
        Map<HostedMethod, Long> counts = Map.of(a, 5L, b, 9L, c, 1L, d, 7L);
        // Answers each lookup with the mapped count wrapped in a ProfiledValue, or with an empty
        // Optional for a method that has no count; that empty answer is what makes unprofiled
        // unprofiled.
        when(lookup.getCallCountProfile(any())).thenAnswer(call -> Optional.ofNullable(counts.get(call.getArgument(0)))
                        .map(count -> new PGOProfilesLookup.ProfiledValue<>(null, count)));
        ImageSingletons.add(PGOProfilesLookup.class, lookup);
        // Inserted in the reverse of the expected order so that a layouter that only echoed its
        // input would fail. No compilation result is given.
        for (HostedMethod method : List.of(unprofiled, d, c, b, a)) {
            compilations.put(method, null);
        }
    }

    private static EconomicMap<HostedMethod, Long> callees(HostedMethod callee, long count) {
        EconomicMap<HostedMethod, Long> map = EconomicMap.create(Equivalence.IDENTITY);
        map.put(callee, count);
        return map;
    }

    @Test
    void clusterByEdgesChainsTheHottestEdgesAndPutsUnprofiledLast() {
        // a->b (10) and c->d (8) start two chains, b->c (5) joins them
        assertEquals(List.of(a, b, c, d, unprofiled), new ClusterByEdgesLayouter().layout(compilations));
    }

    @Test
    void sortByHotnessPutsTheMostCalledFirst() {
        // Sorted by descending call count: b 9, d 7, a 5, c 1, then the method with no count.
        assertEquals(List.of(b, d, a, c, unprofiled), new HotnessLayouter().layout(compilations));
    }
}
