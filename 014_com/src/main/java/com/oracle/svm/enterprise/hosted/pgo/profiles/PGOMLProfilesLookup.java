/*
 * Supplies call-count profiles from per-method model predictions rather than measured counters. A
 * prediction of 1 marks a regular or hot method and yields call count 4; any other prediction
 * yields 1, and both are tagged INFERRED. Every other profile kind is empty, and only
 * "callCountProfiles" is reported as recorded.
 */
package com.oracle.svm.enterprise.hosted.pgo.profiles;

import com.oracle.graal.pointsto.meta.AnalysisMethod;
import com.oracle.graal.pointsto.meta.AnalysisType;
import com.oracle.svm.hosted.meta.HostedMethod;
import com.oracle.svm.shared.singletons.traits.BuiltinTraits.BuildtimeAccessOnly;
import com.oracle.svm.shared.singletons.traits.BuiltinTraits.Disallowed;
import com.oracle.svm.shared.singletons.traits.BuiltinTraits.NoLayeredCallbacks;
import com.oracle.svm.shared.singletons.traits.SingletonTraits;

import java.util.Map;
import java.util.Optional;

import jdk.graal.compiler.nodes.ProfileData;
import jdk.vm.ci.code.BytecodePosition;

@SingletonTraits(access = BuildtimeAccessOnly.class, layeredCallbacks = NoLayeredCallbacks.class, other = Disallowed.class)
public class PGOMLProfilesLookup implements PGOProfilesLookup {
    /**
     * Values are prediction classes that are compared against 1, not counts used directly.
     */
    private final Map<AnalysisMethod, Long> predictedCallCounts;

    /**
     * Model prediction denoting a regular or hot method; any other prediction denotes a cold method.
     */
    private static final int MODEL_PREDICTION_FOR_REGULAR_AND_HOT_METHODS = 1;

    /**
     * Call count reported for methods predicted as regular or hot, and for cold methods respectively.
     */
    private static final long REGULAR_AND_HOT_CALL_COUNT = 4;
    private static final long COLD_CALL_COUNT = 1;

    public PGOMLProfilesLookup(Map<AnalysisMethod, Long> predictedCallCounts) {
        this.predictedCallCounts = predictedCallCounts;
    }

    @Override
    public Optional<ProfiledValue<Long>> getCallCountProfile(HostedMethod method) {
        AnalysisMethod target = method.getWrapped();
        // With assertions enabled, every queried method must have a prediction.
        assert predictedCallCounts.containsKey(target) : "Missing method: " + target.getQualifiedName() + ", derived from the hosted method: " + method.getQualifiedName();
        // For example, a prediction of 1 gives 4, while 0 or 2 gives 1.
        long callCount = isPredictedRegularOrHotMethod(target) ? REGULAR_AND_HOT_CALL_COUNT : COLD_CALL_COUNT;
        return Optional.of(new ProfiledValue<>(ProfileData.ProfileSource.INFERRED, callCount));
    }

    private boolean isPredictedRegularOrHotMethod(AnalysisMethod target) {
        // The stored Long is unboxed and compared with the int constant 1.
        return predictedCallCounts.get(target) == MODEL_PREDICTION_FOR_REGULAR_AND_HOT_METHODS;
    }

    @Override
    public long getCallCountOrZero(HostedMethod method) {
        // The source is always INFERRED, so this returns the 4 or 1 from getCallCountProfile.
        return getCallCountProfile(method).map(p -> p.source().isInferred() ? p.value() : 0L).orElse(0L);
    }

    @Override
    public boolean isExecuted(HostedMethod method) {
        // Both possible counts are positive, so this is true for every method that has a
        // prediction.
        return getCallCountProfile(method).map(p -> (p.source().isInferred() && (p.value() > 0L))).orElse(false);
    }

    /**
     * Only call count profiles are provided; the other profiles are always empty.
     */
    @Override
    public Optional<Map<AnalysisType, Long>> getVirtualInvokeProfile(BytecodePosition callingContext) {
        // Only call count profiles are provided; every other query returns empty or zero.
        return Optional.empty();
    }

    @Override
    public Optional<Map<AnalysisMethod, Long>> getVirtualInvokeMethodProfile(BytecodePosition position) {
        return Optional.empty();
    }

    @Override
    public Optional<ProfiledValue<long[]>> getConditionalProfile(BytecodePosition callingContext) {
        return Optional.empty();
    }

    @Override
    public Optional<ProfiledValue<Long>> getTotalConditionalProfileValue(HostedMethod method) {
        return Optional.empty();
    }

    @Override
    public long getTotalConditionalProfileValueOrZero(HostedMethod method) {
        return 0L;
    }

    @Override
    public Optional<Map<AnalysisType, Long>> getMonitorProfiles() {
        return Optional.empty();
    }

    @Override
    public boolean profileCategoryRecorded(String category) {
        // Must match the category name that callers check to see whether call count profiles are
        // available.
        return category.equals("callCountProfiles");
    }

}
