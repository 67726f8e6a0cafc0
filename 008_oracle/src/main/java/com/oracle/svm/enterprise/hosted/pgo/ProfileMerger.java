/*
 * Combines a compiler type profile at a virtual call site with recorded invocation counts per
 * receiver type, converting analysis types to hosted types through a Universe. countTypes first
 * gives every type of the static profile a count of 0, then overwrites it with the recorded
 * counts, and normalizeCounts divides each count by the total. Method profiles are then rebuilt
 * from the merged type profile. Each method's probability is the summed probability of the types
 * that resolve concretely to that method, capped at 1.0.
 */
package com.oracle.svm.enterprise.hosted.pgo;

import com.oracle.graal.pointsto.infrastructure.Universe;
import com.oracle.graal.pointsto.meta.AnalysisMethod;
import com.oracle.graal.pointsto.meta.AnalysisType;
import com.oracle.svm.hosted.meta.HostedMethod;
import com.oracle.svm.hosted.meta.HostedType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import jdk.vm.ci.meta.JavaMethodProfile;
import jdk.vm.ci.meta.JavaMethodProfile.ProfiledMethod;
import jdk.vm.ci.meta.JavaTypeProfile;
import jdk.vm.ci.meta.JavaTypeProfile.ProfiledType;
import jdk.vm.ci.meta.ResolvedJavaMethod;
import jdk.vm.ci.meta.TriState;

import org.graalvm.word.WordBase;

public final class ProfileMerger {

    private ProfileMerger() {
    }

    /**
     * Merges the given type profile with the virtual invoke profile, and assigns probabilities
     * according to the combined distribution.
     */
    public static JavaTypeProfile mergeTypeProfile(JavaTypeProfile typeProfile, Optional<Map<AnalysisType, Long>> svmProfile, Universe converter) {
        // svmProfile must be present, because get() is called on it without a check.
        Map<HostedType, Long> counts = countTypes(svmProfile.get(), typeProfile, converter);
        Map<HostedType, Double> probabilities = normalizeCounts(counts);
        // Without a static profile, null is taken as seen.
        TriState nullSeen = typeProfile != null ? typeProfile.getNullSeen() : TriState.TRUE;

        // For example, static types {A, B} and counts {B: 3, C: 1} give counts {A: 0, B: 3, C: 1}
        // and probabilities A 0.0, B 0.75, C 0.25. The items are then sorted in ProfiledType's
        // natural order.
        ProfiledType[] mergedTypes = counts.keySet().stream()
                        .map(type -> new ProfiledType(type, probabilities.get(type)))
                        .sorted()
                        .toArray(ProfiledType[]::new);

        // The constant is passed as the profile's not-recorded probability.
        return new JavaTypeProfile(nullSeen, 1.0000000000287557e-06, mergedTypes);
    }

    public static JavaMethodProfile mergeMethodProfile(JavaMethodProfile methodProfile, JavaTypeProfile mergedProfile) {
        if (methodProfile == null) {
            return null;
        }
        /*
         * Method probabilities are recomputed from the merged type profile.
         */
        ProfiledMethod[] mergedMethods = Arrays.stream(methodProfile.getMethods())
                        .map(pm -> profiledMethodFor(pm.getMethod(), mergedProfile))
                        .sorted()
                        .toArray(ProfiledMethod[]::new);
        // The not-recorded probability is kept from the input method profile.
        return new JavaMethodProfile(methodProfile.getNotRecordedProbability(), mergedMethods);
    }

    public static JavaMethodProfile createMethodProfile(Map<HostedMethod, Long> methodDistribution) {
        List<ProfiledMethod> profiledMethods = new ArrayList<>();
        // Each method gets its share of the total. For example, {m1: 1, m2: 3} yields
        // probabilities 0.25 and 0.75.
        long totalCount = methodDistribution.values().stream().mapToLong(l -> l).sum();
        for (var entry : methodDistribution.entrySet()) {
            HostedMethod method = entry.getKey();
            long methodCount = entry.getValue();
            profiledMethods.add(new ProfiledMethod(method, 1.0 * methodCount / totalCount));
        }
        Collections.sort(profiledMethods);

        return new JavaMethodProfile(1.0000000000287557e-06,
                        profiledMethods.toArray(new ProfiledMethod[0]));
    }

    private static ProfiledMethod profiledMethodFor(ResolvedJavaMethod methodToFind, JavaTypeProfile profile) {
        double probability = 0.0;
        // The method and every profiled type must be hosted, since they are cast to HostedMethod
        // and HostedType.
        AnalysisMethod rawMethodToFind = ((HostedMethod) methodToFind).getWrapped();
        for (var pt : profile.getTypes()) {
            HostedType resolvedType = (HostedType) pt.getType();
            AnalysisType type = resolvedType.getWrapped();
            AnalysisMethod convertedMethod = type.resolveConcreteMethod(rawMethodToFind, rawMethodToFind.getDeclaringClass());
            // A type contributes only when it resolves to exactly this method. For example, A at
            // 0.6 inheriting m and B at 0.4 overriding m give m a probability of 0.6.
            if (rawMethodToFind.equals(convertedMethod)) {
                probability += pt.getProbability();
            }
        }
        // Capped at 1.0 so that summed floating-point probabilities stay within a valid
        // probability.
        return new ProfiledMethod(methodToFind, Math.min(1.0, probability));
    }

    public static Map<HostedType, Double> toTypeProbabilities(Map<AnalysisType, Long> data, JavaTypeProfile typeProfile, Universe converter) {
        return normalizeCounts(countTypes(data, typeProfile, converter));
    }

    private static Map<HostedType, Long> countTypes(Map<AnalysisType, Long> counts, JavaTypeProfile typeProfile, Universe converter) {
        Map<HostedType, Long> relevantCounts = new HashMap<>();

        // Ensure all types from the type profile are present
        if (typeProfile != null) {
            Arrays.stream(typeProfile.getTypes())
                            .forEach(pt -> relevantCounts.put((HostedType) pt.getType(), 0L));
        }
        // Recorded counts overwrite the zero placeholders, so static types without recorded
        // invocations stay in the result with probability 0.
        counts.forEach((aType, count) -> relevantCounts.put((HostedType) converter.lookup(aType), count));
        return relevantCounts;
    }

    private static Map<HostedType, Double> normalizeCounts(Map<HostedType, Long> counts) {
        long totalCount = counts.values().stream().mapToLong(l -> l).sum();
        assert totalCount > 0 : "Points that never get invoked should not reach this point.";

        return counts.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> 1.0 * e.getValue() / totalCount));
    }

    /**
     * Checks if a type is reachable or is a WordBase type.
     */
    @SuppressWarnings("RedundantIfStatement")
    public static boolean isReachableType(AnalysisType type) {
        // Word types count as reachable even when the analysis has not marked them reachable.
        return type.isReachable() || WordBase.class.isAssignableFrom(type.getJavaClass());
    }
}
