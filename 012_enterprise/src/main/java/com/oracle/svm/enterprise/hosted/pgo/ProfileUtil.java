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

/**
 * This class provides some useful functions for manipulating the probability of an invoke.
 *
 */
public final class ProfileUtil {
    private ProfileUtil() {
    }

    /**
     * Injects dynamic profile into the call tree profile. The invoke profiles from both sources
     * need to be merged to inform the final type switch.
     * <p>
     * If the possibility of the virtual invoke target is not recorded in the PGO profiles, the
     * target will get a small probability to ensure every implementation of an overridden method
     * keeps reachable.
     * <p>
     * The `notRecordedProbability` field will indicate the possibility of types not recorded both
     * in the static call tree profiles and PGO profiles.
     */
    public static JavaTypeProfile mergeTypeProfiles(JavaTypeProfile typeProfile, Optional<Map<AnalysisType, Long>> newProfile, Universe universe, boolean recordVirtualTarget) {
        // Types in the static profile enter with count 0 and PGO counts overwrite them, so a
        // statically seen type with no PGO count gets probability 0 and is kept in the list. The
        // caller must pass a present Optional.
        Map<HostedType, Long> typeProb = hostedCountsByType(newProfile.get(), typeProfile, universe);

        // With recordVirtualTarget the not-recorded share is at least about 1e-6, so targets
        // missing from both sources stay reachable.
        double notRecordedProbability = computeNotRecordedProbability(typeProfile, recordVirtualTarget);
        Map<HostedType, Double> normalizedProbabilities = normalizeProbabilities(typeProb, notRecordedProbability);
        // Without a static profile, null is assumed possible.
        TriState nullSeen = typeProfile != null ? typeProfile.getNullSeen() : TriState.TRUE;
        JavaTypeProfile.ProfiledType[] types = typeProb.keySet().stream()
                .map(t -> new JavaTypeProfile.ProfiledType(t, normalizedProbabilities.get(t)))
                .sorted()
                .toArray(JavaTypeProfile.ProfiledType[]::new);

        return new JavaTypeProfile(nullSeen, notRecordedProbability, types);
    }

    private static double computeNotRecordedProbability(JavaTypeProfile typeProfile, boolean recordVirtualTarget) {
        // About 1e-6 is used when there is no static profile; with recordVirtualTarget it is also
        // the lower bound.
        double notRecordedProbability = typeProfile == null ? 1.0000000000287557e-06 : typeProfile.getNotRecordedProbability();
        if (recordVirtualTarget) {
            notRecordedProbability = Math.max(notRecordedProbability, 1.0000000000287557e-06);
        }
        return notRecordedProbability;
    }

    /**
     * Update a JavaMethodProfile based on the give JavaTypeProfile. Every type in the TypeProfile
     * will find its method in the MethodProfile, and will get its probability outside.
     */
    public static JavaMethodProfile adjustMethodProfile(JavaMethodProfile methodProfile, JavaTypeProfile typeProfile) {
        if (methodProfile == null) {
            return null;
        }
        JavaMethodProfile.ProfiledMethod[] methods;

        methods = Arrays.stream(methodProfile.getMethods())
                .map(m -> computeMethodProbability(m.getMethod(), typeProfile))
                .sorted()
                .toArray(JavaMethodProfile.ProfiledMethod[]::new);
        // The method profile takes its not-recorded share from the merged type profile, so the two
        // stay consistent.
        double notRecorded = typeProfile.getNotRecordedProbability();
        return new JavaMethodProfile(notRecorded, methods);
    }

    /**
     * @param profile The method profile for static invoke.
     */
    public static JavaMethodProfile createMethodProfile(Map<HostedMethod, Long> profile) {
        List<JavaMethodProfile.ProfiledMethod> methods = new ArrayList<>();
        // The counts must not sum to zero; a zero total makes every probability NaN.
        long totalCount = profile.values().stream().mapToLong(l -> l).sum();
        for (Map.Entry<HostedMethod, Long> entry : profile.entrySet()) {
            HostedMethod method = entry.getKey();
            long count = entry.getValue();
            methods.add(new JavaMethodProfile.ProfiledMethod(method, 1.0 * count / totalCount));
        }
        Collections.sort(methods);
        // Static invokes always get the fixed not-recorded share of about 1e-6.
        return new JavaMethodProfile(1.0000000000287557e-06, methods.toArray(new JavaMethodProfile.ProfiledMethod[0]));
    }

    private static JavaMethodProfile.ProfiledMethod computeMethodProbability(ResolvedJavaMethod method, JavaTypeProfile typeProfile) {
        double probability = 0.0;
        AnalysisMethod aMethod = ((HostedMethod) method).getWrapped();
        for (JavaTypeProfile.ProfiledType type : typeProfile.getTypes()) {
            // A method gets the summed probability of every profiled type that resolves the call
            // to it, e.g. types at 0.5 and 0.3 sharing one implementation give 0.8.
            if (aMethod.equals(((HostedType) type.getType()).getWrapped().resolveConcreteMethod(aMethod, aMethod.getDeclaringClass()))) {
                probability += type.getProbability();
            }
        }
        // The sum is capped at 1.0.
        return new JavaMethodProfile.ProfiledMethod(method, Math.min(1.0, probability));
    }

    private static Map<HostedType, Long> hostedCountsByType(Map<AnalysisType, Long> newProfile, JavaTypeProfile typeProfile, Universe universe) {
        Map<HostedType, Long> typeProb = new HashMap<>();

        /* Add type from original profile. */
        if (typeProfile != null) {
            Arrays.stream(typeProfile.getTypes()).forEach(type -> typeProb.put((HostedType) type.getType(), 0L));
        }
        // A PGO type that maps to the same hosted type as an earlier entry replaces that entry's
        // count.
        newProfile.forEach((type, count) -> typeProb.put((HostedType) universe.lookup(type), count));
        return typeProb;
    }

    private static Map<HostedType, Double> normalizeProbabilities(Map<HostedType, Long> typeProb, double notRecordedProbability) {
        long totalCount = typeProb.values().stream().mapToLong(l -> l).sum();
        assert totalCount > 0 : "Points that never get invoked should not reach this point.";
        Map<HostedType, Double> normalizedMap = typeProb.entrySet().stream().collect(Collectors
                .toMap(Map.Entry::getKey, entry -> (1.0 - notRecordedProbability) * entry.getValue() / totalCount));
        return normalizedMap;
    }

    /**
     * The PGO profiles only records the types that is reachable in the static analysis. Types in
     * the PGO profiles that are unreachable in analysis will be treated as word type and used in
     * low-level code for unsafe memory access as primitive types.
     */
    public static boolean isTypeReachable(AnalysisType type) {
        // Word types count as reachable even though analysis never marks them reachable.
        return type.isReachable() || WordBase.class.isAssignableFrom(type.getJavaClass());
    }

}
