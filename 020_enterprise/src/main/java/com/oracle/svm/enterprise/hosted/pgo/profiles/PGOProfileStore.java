/*
 * Every lookup goes through one helper. It first drops the kinds named in the exclusion mask, then
 * asks the collected profiles, and falls back to the adopted ones only when the first gives
 * nothing. The two stores are never merged, so a method or position found in the collected
 * profiles hides whatever the adopted ones hold for it. The zero-defaulting and executed queries
 * build on the call-count lookup, so they inherit its exclusion and fallback.
 */
package com.oracle.svm.enterprise.hosted.pgo.profiles;

import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import com.oracle.graal.pointsto.meta.AnalysisMethod;
import com.oracle.graal.pointsto.meta.AnalysisType;
import com.oracle.svm.enterprise.profiling.kinds.ProfilingKind;
import com.oracle.svm.hosted.meta.HostedMethod;

import jdk.vm.ci.code.BytecodePosition;

/**
 * The profiles of the old profiling framework as the build uses them: those the user collected,
 * else the adopted ones, without the kinds that the exclusion mask names (a comma-separated list of
 * {@link ProfilingKind} names such as {@code CALL_COUNT,MONITOR}).
 */
public final class PGOProfileStore implements PGOProfilesLookup {

    private final PGOLoadedProfiles profiles;
    private final PGOLoadedProfiles cachedProfiles;
    private final Set<String> excludedKinds;

    public PGOProfileStore(PGOLoadedProfiles profiles, PGOLoadedProfiles cachedProfiles, String excludeMask) {
        this.profiles = profiles;
        this.cachedProfiles = cachedProfiles;
        // Names are trimmed and matched exactly against the enum constant names, so " CALL_COUNT ,
        // MONITOR" excludes both kinds and a misspelled name excludes nothing.
        this.excludedKinds = excludeMask == null ? Set.of() : Arrays.stream(excludeMask.split(",")).map(String::trim).collect(Collectors.toSet());
    }

    private <R> Optional<R> firstPresent(ProfilingKind kind, Function<PGOLoadedProfiles, Optional<R>> query) {
        if (excludedKinds.contains(kind.name())) {
            return Optional.empty();
        }
        Optional<R> result = profiles == null ? Optional.empty() : query.apply(profiles);
        // Either store may be null. The adopted store is asked only when the collected one is null
        // or returns empty.
        return result.isPresent() || cachedProfiles == null ? result : query.apply(cachedProfiles);
    }

    @Override
    public Optional<ProfiledValue<Long>> getCallCountProfile(HostedMethod method) {
        return firstPresent(ProfilingKind.CALL_COUNT, p -> p.getCallCountProfile(method));
    }

    @Override
    public long getCallCountOrZero(HostedMethod method) {
        return getCallCountProfile(method).map(ProfiledValue::value).orElse(0L);
    }

    @Override
    public boolean isExecuted(HostedMethod method) {
        // With CALL_COUNT excluded, every method reads as not executed, because the count then
        // defaults to zero.
        return getCallCountOrZero(method) > 0;
    }

    @Override
    public Optional<Map<AnalysisType, Long>> getVirtualInvokeProfile(BytecodePosition position) {
        return firstPresent(ProfilingKind.VIRTUAL_INVOKE, p -> p.getVirtualInvokeProfile(position));
    }

    @Override
    public Optional<Map<AnalysisMethod, Long>> getVirtualInvokeMethodProfile(BytecodePosition position) {
        // Shares VIRTUAL_INVOKE with the type profile, so excluding that kind hides both lookups.
        return firstPresent(ProfilingKind.VIRTUAL_INVOKE, p -> p.getVirtualInvokeMethodProfile(position));
    }

    @Override
    public Optional<ProfiledValue<long[]>> getConditionalProfile(BytecodePosition position) {
        return firstPresent(ProfilingKind.CONDITIONAL, p -> p.getConditionalProfile(position));
    }

    @Override
    public Optional<ProfiledValue<Long>> getTotalConditionalProfileValue(HostedMethod method) {
        return firstPresent(ProfilingKind.CONDITIONAL, p -> p.getTotalConditionalProfileValue(method));
    }

    @Override
    public long getTotalConditionalProfileValueOrZero(HostedMethod method) {
        return getTotalConditionalProfileValue(method).map(ProfiledValue::value).orElse(0L);
    }

    @Override
    public Optional<Map<AnalysisType, Long>> getMonitorProfiles() {
        return firstPresent(ProfilingKind.MONITOR, PGOLoadedProfiles::getMonitorProfiles);
    }

    @Override
    public boolean profileCategoryRecorded(String category) {
        for (ProfilingKind kind : ProfilingKind.values()) {
            // The category is compared with the kind's getName(), but exclusion is checked with
            // its constant name(). A kind that matches and is not excluded ends the loop, and
            // either store having recorded it is enough.
            if (kind.getName().equals(category) && !excludedKinds.contains(kind.name())) {
                return (profiles != null && profiles.profileCategoryRecorded(category)) || (cachedProfiles != null && cachedProfiles.profileCategoryRecorded(category));
            }
        }
        // An unknown category, or one whose kind is excluded, ends up here and reads as not
        // recorded.
        return false;
    }
}
