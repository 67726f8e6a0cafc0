/*
 * Checks two ProfileUtil helpers using Mockito mocks of hosted methods, hosted types and the
 * universe. createMethodProfile turns raw call counts into a method profile ordered by falling
 * probability. mergeTypeProfiles lets PGO counts replace the static type profile's types, mapped
 * to hosted types through the universe. The merged profile keeps the static profile's null-seen
 * state and not-recorded probability.
 */
package com.oracle.svm.enterprise.hosted.pgo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;

import com.oracle.graal.pointsto.infrastructure.Universe;
import com.oracle.graal.pointsto.meta.AnalysisType;
import com.oracle.svm.hosted.meta.HostedMethod;
import com.oracle.svm.hosted.meta.HostedType;

import jdk.vm.ci.meta.JavaMethodProfile;
import jdk.vm.ci.meta.JavaTypeProfile;
import jdk.vm.ci.meta.TriState;

class ProfileUtilTest {

    @Test
    void staticInvokeCountsBecomeSortedProbabilities() {
        HostedMethod rare = mock(HostedMethod.class);
        HostedMethod hot = mock(HostedMethod.class);
        // Insertion order puts rare first, so hot coming first in the profile shows that the
        // helper sorts.
        Map<HostedMethod, Long> counts = new LinkedHashMap<>();
        counts.put(rare, 1L);
        counts.put(hot, 3L);
        JavaMethodProfile profile = ProfileUtil.createMethodProfile(counts);
        assertSame(hot, profile.getMethods()[0].getMethod());
        // 3 of 4 calls give 0.75 and 1 of 4 gives 0.25.
        assertEquals(0.75, profile.getMethods()[0].getProbability(), 1e-12);
        assertEquals(0.25, profile.getMethods()[1].getProbability(), 1e-12);
        // The not-recorded share is compared exactly, with no tolerance.
        assertEquals(1.0000000000287557e-06, profile.getNotRecordedProbability());
    }

    @Test
    void pgoCountsReplaceTheStaticTypeProfileAndKeepItsNotRecordedShare() {
        HostedType seenStatically = mock(HostedType.class);
        HostedType seenByPgo = mock(HostedType.class);
        AnalysisType analysisA = mock(AnalysisType.class);
        AnalysisType analysisB = mock(AnalysisType.class);
        Universe universe = mock(Universe.class);
        // The universe turns each PGO analysis type into a hosted type; both results are stubbed
        // as concrete.
        when(universe.lookup(analysisA)).thenReturn(seenStatically);
        when(universe.lookup(analysisB)).thenReturn(seenByPgo);
        when(seenStatically.isConcrete()).thenReturn(true);
        when(seenByPgo.isConcrete()).thenReturn(true);
        // The static profile says null was never seen, leaves 0.2 not recorded and gives
        // seenStatically 0.8.
        JavaTypeProfile staticProfile = new JavaTypeProfile(TriState.FALSE, 0.2, new JavaTypeProfile.ProfiledType[]{new JavaTypeProfile.ProfiledType(seenStatically, 0.8)});
        Map<AnalysisType, Long> pgo = new LinkedHashMap<>();
        pgo.put(analysisA, 1L);
        pgo.put(analysisB, 3L);

        JavaTypeProfile merged = ProfileUtil.mergeTypeProfiles(staticProfile, Optional.of(pgo), universe, true);
        assertEquals(TriState.FALSE, merged.getNullSeen());
        assertEquals(0.2, merged.getNotRecordedProbability());
        assertSame(seenByPgo, merged.getTypes()[0].getType());
        // PGO counts 3 and 1 of 4 share the 0.8 left after the kept 0.2: seenByPgo gets 0.8 × 3/4
        // = 0.6 and seenStatically gets 0.8 × 1/4 = 0.2. The static 0.8 for seenStatically is not
        // carried over.
        assertEquals(0.6, merged.getTypes()[0].getProbability(), 1e-12);
        assertSame(seenStatically, merged.getTypes()[1].getType());
        assertEquals(0.2, merged.getTypes()[1].getProbability(), 1e-12);
    }
}
