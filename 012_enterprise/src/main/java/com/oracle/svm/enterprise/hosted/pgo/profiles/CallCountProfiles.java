/*
 * Serves a profile lookup from per-method call counts alone, and it has no virtual-invoke,
 * conditional or monitor profiles. A queried method must be in the map. Its call-count profile is
 * an inferred weight, not the count itself: 4 when the recorded count is exactly one, and 1 for
 * any other count. The executed and count-or-zero queries are built on that profile.
 */
package com.oracle.svm.enterprise.hosted.pgo.profiles;

import com.oracle.graal.pointsto.meta.AnalysisMethod;
import com.oracle.graal.pointsto.meta.AnalysisType;
import com.oracle.svm.hosted.meta.HostedMethod;

import java.util.Map;
import java.util.Optional;

import jdk.graal.compiler.nodes.ProfileData;
import jdk.vm.ci.code.BytecodePosition;

public class CallCountProfiles implements PGOProfilesLookup {
    private final Map<AnalysisMethod, Long> callCounts;
    private static final int MIN_CALL_COUNT = 1;
    private static final long HOT_WEIGHT = 4;
    private static final long COLD_WEIGHT = 1;

    public CallCountProfiles(Map<AnalysisMethod, Long> callCounts) {
        this.callCounts = callCounts;
    }

    @Override
    public Optional<ProfiledValue<Long>> getCallCountProfile(HostedMethod method) {
        AnalysisMethod analysisMethod = method.getWrapped();
        assert callCounts.containsKey(analysisMethod) : "Missing method: " + analysisMethod.getQualifiedName() + ", derived from the hosted method: " + method.getQualifiedName();
        // For example, a recorded count of 1 gives 4, while a count of 7 or 0 gives 1.
        long weight = hasSingleCall(analysisMethod) ? HOT_WEIGHT : COLD_WEIGHT;
        return Optional.of(new ProfiledValue<>(ProfileData.ProfileSource.INFERRED, weight));
    }

    private boolean hasSingleCall(AnalysisMethod analysisMethod) {
        // The Long from the map is unboxed and compared as a long with the int constant.
        return callCounts.get(analysisMethod) == MIN_CALL_COUNT;
    }

    @Override
    public long getCallCountOrZero(HostedMethod method) {
        // Returns the weight, not the recorded count. It is zero only when the profile is not
        // inferred.
        return getCallCountProfile(method).map(profiledValue -> profiledValue.source().isInferred() ? profiledValue.value() : 0).orElse(0L);
    }

    @Override
    public boolean isExecuted(HostedMethod method) {
        // The weight is always 4 or 1, so the result rests only on the source check.
        return getCallCountProfile(method).map(profiledValue -> profiledValue.source().isInferred() && profiledValue.value() > 0).orElse(false);
    }

    @Override
    public Optional<Map<AnalysisType, Long>> getVirtualInvokeProfile(BytecodePosition position) {
        return Optional.empty();
    }

    @Override
    public Optional<ProfiledValue<long[]>> getConditionalProfile(BytecodePosition position) {
        return Optional.empty();
    }

    @Override
    public Optional<Map<AnalysisType, Long>> getMonitorProfiles() {
        return Optional.empty();
    }

    @Override
    public boolean profileCategoryRecorded(String category) {
        // This is the single category this lookup reports as recorded.
        return category.equals("callCountProfiles");
    }

}
