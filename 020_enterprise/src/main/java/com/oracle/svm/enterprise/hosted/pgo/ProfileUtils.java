/*
 * Builds compiler type and method profiles from raw PGO counts. Counts keyed by analysis types are
 * mapped to hosted types, padded with zero entries for types in an earlier profile, normalized
 * into probabilities and sorted into a type profile. Method profiles are either derived from such
 * a type profile, by summing the probability of every type that resolves to each method, or built
 * directly from per-method counts.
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
import jdk.vm.ci.meta.JavaTypeProfile;
import jdk.vm.ci.meta.ResolvedJavaMethod;
import jdk.vm.ci.meta.TriState;

import org.graalvm.word.WordBase;

public final class ProfileUtils {
    private ProfileUtils() {
    }

    /**
     * The optional is read with get, so callers must pass a present value. Null-seen is copied
     * from the instrumented profile, or TRUE when there is none. Example: counts A=3, B=1 with a
     * previous profile also listing C give A 0.75, B 0.25, C 0.0.
     */
    public static JavaTypeProfile buildTypeProfile(JavaTypeProfile instrumentProfile, Optional<Map<AnalysisType, Long>> optionalTypeCounts, Universe universe) {
        Map<HostedType, Long> typeCounts = typeCounts(optionalTypeCounts.get(), instrumentProfile, universe);
        Map<HostedType, Double> typeProbabilities = toProbabilities(typeCounts);

        TriState notRecordedNull = instrumentProfile != null ? instrumentProfile.getNullSeen() : TriState.TRUE;
        JavaTypeProfile.ProfiledType[] profiledTypes = typeCounts.keySet().stream()
                .map(type -> new JavaTypeProfile.ProfiledType(type, typeProbabilities.get(type)))
                .sorted()
                .toArray(JavaTypeProfile.ProfiledType[]::new);

        // Small probability of a never-before-seen type.
        double notRecordedProbability = 1.0000000000287557e-06;

        return new JavaTypeProfile(notRecordedNull, notRecordedProbability, profiledTypes);
    }

    /**
     * Build a new JavaMethodProfile that is consistent with the updated JavaTypeProfile.
     */
    public static JavaMethodProfile buildMethodProfile(JavaMethodProfile original, JavaTypeProfile typeProfile) {
        if (original == null) {
            return null;
        }
        // Each method keeps its identity, but its probability is recomputed from the new type
        // profile. The original per-method probabilities are dropped, while the original
        // not-recorded probability is kept.
        JavaMethodProfile.ProfiledMethod[] pMethods = Arrays.stream(original.getMethods())
                .map(profiledMethod -> profiledMethod(profiledMethod.getMethod(), typeProfile))
                .sorted()
                .toArray(JavaMethodProfile.ProfiledMethod[]::new);

        return new JavaMethodProfile(original.getNotRecordedProbability(), pMethods);
    }

    public static JavaMethodProfile methodProfileFromCounts(Map<HostedMethod, Long> methodCounts) {
        List<JavaMethodProfile.ProfiledMethod> profiledMethods = new ArrayList<>();
        // Each probability is its count over the total, so counts 3 and 1 give 0.75 and 0.25. An
        // empty map yields an empty profile, and all-zero counts give NaN, since 0.0 / 0 is NaN in
        // double arithmetic.
        long sum = methodCounts.values().stream().mapToLong(i -> i).sum();
        for (var entry : methodCounts.entrySet()) {
            HostedMethod method = entry.getKey();
            long count = entry.getValue();
            double probability = 1.0 * count / sum;
            profiledMethods.add(new JavaMethodProfile.ProfiledMethod(method, probability));
        }
        Collections.sort(profiledMethods);
        double notRecordedProbability = 1.0000000000287557e-06;
        return new JavaMethodProfile(notRecordedProbability, profiledMethods.toArray(new JavaMethodProfile.ProfiledMethod[0]));
    }

    private static JavaMethodProfile.ProfiledMethod profiledMethod(ResolvedJavaMethod method, JavaTypeProfile profile) {
        // Resolve to concrete regardless of original invoked method resolution.
        double probability = 0;
        // The hosted method is unwrapped because concrete resolution is done on analysis types.
        AnalysisMethod declaredMethod = ((HostedMethod) method).getWrapped();
        for (JavaTypeProfile.ProfiledType type : profile.getTypes()) {
            // A type contributes only if resolving the declared method on it yields that same
            // method, so a subclass that overrides it does not count. Example: types A 0.6 and B
            // 0.4, where B overrides m, give m 0.6.
            AnalysisMethod resolvedMethod = ((HostedType) type.getType()).getWrapped().resolveConcreteMethod(
                    declaredMethod, declaredMethod.getDeclaringClass());
            if (declaredMethod.equals(resolvedMethod)) {
                probability += type.getProbability();
            }
        }
        // Capped at 1 so a floating-point sum over many types cannot exceed a valid probability.
        return new JavaMethodProfile.ProfiledMethod(method, Math.min(1, probability));
    }

    /**
     * Returns the probabilities of each type on a given profile point. If the previous profile is
     * specified, its types that have no count get zero weight.
     */
    public static Map<HostedType, Double> typeProbabilities(Map<AnalysisType, Long> analysisToCount, JavaTypeProfile previousProfile, Universe universe) {
        Map<HostedType, Long> typeCounts = typeCounts(analysisToCount, previousProfile, universe);
        return toProbabilities(typeCounts);
    }

    private static Map<HostedType, Long> typeCounts(Map<AnalysisType, Long> analysisToCount, JavaTypeProfile previousProfile, Universe universe) {
        HashMap<HostedType, Long> result = new HashMap<>();
        if (previousProfile != null) {
            // Types from the previous profile start at zero, and a count for the same type then
            // overwrites that zero. Types seen before but not counted now therefore stay in the
            // result with weight zero.
            Arrays.stream(previousProfile.getTypes()).forEach(pType -> result.put((HostedType) pType.getType(), 0L));
        }
        // The cast assumes the universe maps analysis types to hosted types.
        analysisToCount.forEach((type, count) -> result.put((HostedType) universe.lookup(type), count));
        return result;
    }

    private static Map<HostedType, Double> toProbabilities(Map<HostedType, Long> typeCounts) {
        // A record never invoked should not reach here.
        long sum = typeCounts.values().stream().mapToLong(i -> i).sum();
        // The check runs only with assertions enabled. Without them, a zero sum turns every entry
        // into NaN.
        assert sum > 0 : "Points that never get invoked should not reach this point.";
        return typeCounts.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, e -> 1.0 * e.getValue() / sum));
    }

    public static boolean isProfilable(AnalysisType type) {
        // Word types are accepted even when they are not reachable.
        return type.isReachable() || WordBase.class.isAssignableFrom(type.getJavaClass());
    }
}
