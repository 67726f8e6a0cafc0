package com.oracle.svm.enterprise.hosted.aotprofiling;

import com.oracle.graal.pointsto.infrastructure.Universe;
import com.oracle.graal.pointsto.meta.AnalysisMethod;
import com.oracle.graal.pointsto.meta.AnalysisType;
import com.oracle.svm.hosted.meta.HostedMethod;
import com.oracle.svm.hosted.meta.HostedType;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import jdk.vm.ci.meta.JavaMethodProfile;
import jdk.vm.ci.meta.JavaTypeProfile;
import jdk.vm.ci.meta.ResolvedJavaMethod;
import jdk.vm.ci.meta.TriState;

/**
 * Serves as a container for profile transformation utilities. Profiles are merged by normalizing
 * the collected type counts to probabilities.
 */
public final class ProfileUtils {

    /**
     * Requires a present Optional whose counts give a total greater than 0. Example: counts A=3,
     * B=1 together with an analysis-only type C give the probabilities 0.75, 0.25 and 0.
     */
    public static JavaTypeProfile mergeTypeProfile(JavaTypeProfile originalProfile, Optional<Map<AnalysisType, Long>> profiledTypes, Universe converter) {
        // Counts of the collected types, together with the types of the original profile.
        final Map<HostedType, Long> countedTypes = collectTypeCounts(profiledTypes.get(), originalProfile, converter);
        // Merged typeProfile has normalized the counts to probabilities.
        final Map<HostedType, Double> typeProfile = normalizeCounts(countedTypes);
        // Compute the profile array.
        final JavaTypeProfile.ProfiledType[] profileArray = countedTypes.keySet().stream()
                        .map(k -> new JavaTypeProfile.ProfiledType(k, typeProfile.get(k)))
                        .sorted()
                        .toArray(JavaTypeProfile.ProfiledType[]::new);
        // Without an original profile, null is treated as possibly seen.
        TriState nullSeen = originalProfile != null ? originalProfile.getNullSeen() : TriState.TRUE;
        // A small nonzero probability is kept for types that were not recorded, instead of
        // claiming the profile is complete.
        double notRecordedProbability = 1.0000000000287557e-06;
        return new JavaTypeProfile(nullSeen, notRecordedProbability, profileArray);
    }

    /**
     * Creates a method profile whose probabilities are derived from the given type profile.
     *
     * @param methodProfile to be merged.
     * @param typeProfile to be used.
     * @return a new method profile, or null if there is no method profile.
     */
    static JavaMethodProfile mergeMethodProfile(JavaMethodProfile methodProfile, JavaTypeProfile typeProfile) {
        // A null method profile stays null, so callers need no extra check.
        if (methodProfile == null) {
            return null;
        }
        final JavaMethodProfile.ProfiledMethod[] profiledMethods = Arrays.stream(methodProfile.getMethods())
                        .map(m -> profiledMethodFor(m.getMethod(), typeProfile))
                        .sorted()
                        .toArray(JavaMethodProfile.ProfiledMethod[]::new);
        // The original probability for methods that were not recorded is kept.
        return new JavaMethodProfile(methodProfile.getNotRecordedProbability(), profiledMethods);
    }

    /**
     * Example: if types with the probabilities 0.6 and 0.3 both resolve to the method, its
     * probability is 0.9.
     */
    private static JavaMethodProfile.ProfiledMethod profiledMethodFor(ResolvedJavaMethod method, JavaTypeProfile typeProfile) {
        // Sum of the probabilities of the types that resolve to this method.
        double probability = 0;
        final AnalysisMethod aMethod = ((HostedMethod) method).getWrapped();
        for (JavaTypeProfile.ProfiledType p : typeProfile.getTypes()) {
            final AnalysisType type = ((HostedType) p.getType()).getWrapped();
            AnalysisMethod concrete = type.resolveConcreteMethod(aMethod, aMethod.getDeclaringClass());
            if (aMethod.equals(concrete)) {
                probability += p.getProbability();
            }
        }
        // Clamped to 1 to absorb floating-point rounding in the sum.
        probability = Math.min(1, probability);
        return new JavaMethodProfile.ProfiledMethod(method, probability);
    }

    /**
     * Computes new type probabilities based on the new values and old valuse.
     *
     * @param newValues map from types to occurrence counts colected after instrumentation.
     * @param originalTypeProfile of the speculative type data.
     * @param converter that bridges between Analysis and Hosted universe.
     * @return a map with probabilities for each type.
     */
    public static Map<HostedType, Double> typeProbabilities(Map<AnalysisType, Long> newValues, JavaTypeProfile originalTypeProfile, Universe converter) {
        final Map<HostedType, Long> counts = collectTypeCounts(newValues, originalTypeProfile, converter);
        return normalizeCounts(counts);
    }

    /**
     * Merges the new type counts with the counts comming from the static analysis type profile.
     *
     * @param newValues type counts colected from the run time profiles.
     * @param originalTypeProfile of the speculative type data.
     * @param converter that bridges between Analysis and Hosted universe.
     * @return a map from type to counts.
     */
    private static Map<HostedType, Long> collectTypeCounts(Map<AnalysisType, Long> newValues, JavaTypeProfile originalTypeProfile, Universe converter) {
        // Construct a HashMap with the types seen by the static analysis type profile (taken from
        // original data).
        HashMap<HostedType, Long> types = new HashMap<>();
        // This corresponds to the speculative static data we have from the analysis results.
        if (originalTypeProfile != null) {
            // Types known only from the analysis start with a count of 0, so they stay in the
            // profile.
            Arrays.stream(originalTypeProfile.getTypes()).forEach(pt -> types.put((HostedType) pt.getType(), 0L));
        }
        // Put the new type values collected from the instrumented run.
        newValues.forEach((key, value) -> types.put((HostedType) converter.lookup(key), value));
        return types;
    }

    private static Map<HostedType, Double> normalizeCounts(Map<HostedType, Long> countedTypes) {
        // A total of 0 would divide by zero and produce NaN probabilities.
        long total = countedTypes.values().stream().mapToLong(Long::longValue).sum();
        assert total > 0 : "Points that never get invoked should not reach this point.";

        // Normalize probability.
        return countedTypes.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> 1d*e.getValue()/ total));
    }

}
