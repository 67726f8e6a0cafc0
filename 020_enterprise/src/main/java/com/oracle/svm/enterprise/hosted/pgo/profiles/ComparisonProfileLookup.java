/*
 * Wraps two lookups and answers every query from the replacement, so results never depend on the
 * legacy side. Only four queries pass through compare: call count, virtual invoke profile,
 * conditional profile and monitor profiles. The others delegate straight to the replacement with
 * no trace. The legacy lookup may be null; a compared query then uses an empty Optional in its
 * place, so any present replacement answer is logged as a difference. clear resets both lookups.
 */
package com.oracle.svm.enterprise.hosted.pgo.profiles;

import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import com.oracle.graal.pointsto.meta.AnalysisMethod;
import com.oracle.graal.pointsto.meta.AnalysisType;
import com.oracle.svm.hosted.meta.HostedMethod;
import com.oracle.svm.util.LogUtils;

import jdk.vm.ci.code.BytecodePosition;

/**
 * Answers with the profiles of the current framework and traces each query where the legacy
 * profiles (of the old framework, loaded from the same files) answer differently.
 */
public final class ComparisonProfileLookup implements PGOProfilesLookup {

    /**
     * May be null; each compared query and clear check for that before calling it.
     */
    private final PGOProfilesLookup legacy;
    /**
     * Used without a null check, so it must be non-null.
     */
    private final PGOProfilesLookup replacement;

    public ComparisonProfileLookup(PGOProfilesLookup legacy, PGOProfilesLookup replacement) {
        this.legacy = legacy;
        this.replacement = replacement;
    }

    /**
     * Returns replacementValue whatever the outcome; the comparison only decides whether to log.
     * Both sides are unwrapped first, so the ProfiledValue's source does not count. For example,
     * legacy Optional.of(ProfiledValue(s1, 5)) and replacement Optional.of(ProfiledValue(s2, 5))
     * both unwrap to 5 and log nothing.
     */
    private <R> R compare(String query, Object subject, R legacyValue, R replacementValue) {
        // deepEquals compares long[] by elements and maps by Map.equals, so two equal conditional
        // arrays count as the same answer.
        if (!Objects.deepEquals(unwrap(legacyValue), unwrap(replacementValue))) {
            LogUtils.info("PGO profile comparison: %s of %s differs: legacy %s, replacement %s", query, subject, format(legacyValue), format(replacementValue));
        }
        return replacementValue;
    }

    private static Object unwrap(Object value) {
        // An empty Optional unwraps to null, so two empty answers match and an empty answer
        // differs from any present one.
        Object v = value instanceof Optional<?> optional ? optional.orElse(null) : value;
        return v instanceof ProfiledValue<?> profiled ? profiled.value() : v;
    }

    private static String format(Object value) {
        Object v = unwrap(value);
        // A long[] is printed element by element, because its own toString gives only the type and
        // identity hash.
        return v instanceof long[] array ? Arrays.toString(array) : String.valueOf(v);
    }

    @Override
    public Optional<ProfiledValue<Long>> getCallCountProfile(HostedMethod method) {
        return compare("call count", method, legacy == null ? Optional.empty() : legacy.getCallCountProfile(method), replacement.getCallCountProfile(method));
    }

    @Override
    public long getCallCountOrZero(HostedMethod method) {
        return replacement.getCallCountOrZero(method);
    }

    @Override
    public boolean isExecuted(HostedMethod method) {
        return replacement.isExecuted(method);
    }

    @Override
    public Optional<Map<AnalysisType, Long>> getVirtualInvokeProfile(BytecodePosition position) {
        return compare("virtual invoke profile", position, legacy == null ? Optional.empty() : legacy.getVirtualInvokeProfile(position), replacement.getVirtualInvokeProfile(position));
    }

    @Override
    public Optional<Map<AnalysisMethod, Long>> getVirtualInvokeMethodProfile(BytecodePosition position) {
        return replacement.getVirtualInvokeMethodProfile(position);
    }

    @Override
    public Optional<ProfiledValue<long[]>> getConditionalProfile(BytecodePosition position) {
        return compare("conditional profile", position, legacy == null ? Optional.empty() : legacy.getConditionalProfile(position), replacement.getConditionalProfile(position));
    }

    @Override
    public Optional<ProfiledValue<Long>> getTotalConditionalProfileValue(HostedMethod method) {
        return replacement.getTotalConditionalProfileValue(method);
    }

    @Override
    public long getTotalConditionalProfileValueOrZero(HostedMethod method) {
        return replacement.getTotalConditionalProfileValueOrZero(method);
    }

    @Override
    public Optional<Map<AnalysisType, Long>> getMonitorProfiles() {
        // Monitor profiles belong to no method or position, so the log names the fixed subject
        // "the image".
        return compare("monitor profiles", "the image", legacy == null ? Optional.empty() : legacy.getMonitorProfiles(), replacement.getMonitorProfiles());
    }

    @Override
    public boolean profileCategoryRecorded(String category) {
        return replacement.profileCategoryRecorded(category);
    }

    @Override
    public void clear() {
        // Skipped when there is no legacy lookup; the replacement is cleared in either case.
        if (legacy != null) {
            legacy.clear();
        }
        replacement.clear();
    }
}
