/*
 * Answers profile queries during native image compilation from one collected PGOData profile. Each
 * query turns a hosted method or a bytecode position with its inlining callers into a
 * CallingContext, asks the profile's calling-context forest for the best-fitting node, and runs a
 * payload consumer over that node's payloads. The consumer sums entry counts, receiver types,
 * target methods, conditional branches, instanceof types or the earliest timestamp, and maps
 * global IDs to analysis objects through the IDMapper. Per-method totals of conditional counts are
 * computed once in the constructor. clear() drops the profile, the mapper and the cached totals;
 * after it, queries that check the profile for null return empty.
 */
package com.oracle.svm.enterprise.hosted.pgo.profiles;

import com.oracle.graal.pointsto.meta.AnalysisMethod;
import com.oracle.graal.pointsto.meta.AnalysisType;
import com.oracle.svm.enterprise.profiling.framework.CommonInstrumentationData.ConditionalPayload;
import com.oracle.svm.enterprise.profiling.framework.CommonInstrumentationData.InstanceOfPayload;
import com.oracle.svm.enterprise.profiling.framework.CommonInstrumentationData.MethodEntryPayload;
import com.oracle.svm.enterprise.profiling.framework.CommonInstrumentationData.MethodTrackingVirtualCallPayload;
import com.oracle.svm.enterprise.profiling.framework.CommonInstrumentationData.TimestampPayload;
import com.oracle.svm.enterprise.profiling.framework.CommonInstrumentationData.VirtualCallPayload;
import com.oracle.svm.enterprise.profiling.framework.PGOData;
import com.oracle.svm.enterprise.profiling.framework.ProfilingImageHeapReason;
import com.oracle.svm.enterprise.profiling.framework.collection.CallingContext;
import com.oracle.svm.enterprise.profiling.framework.collection.CallingContextForest.BestFit;
import com.oracle.svm.enterprise.profiling.framework.collection.CallingContextForest.Cursor;
import com.oracle.svm.enterprise.profiling.framework.collection.CallingContextForest.Payload;
import com.oracle.svm.enterprise.profiling.framework.collection.CallingContextForest.PayloadConsumer;
import com.oracle.svm.enterprise.profiling.framework.collection.CodePosition;
import com.oracle.svm.hosted.meta.HostedMethod;
import com.oracle.svm.shared.singletons.traits.BuiltinTraits.BuildtimeAccessOnly;
import com.oracle.svm.shared.singletons.traits.BuiltinTraits.Disallowed;
import com.oracle.svm.shared.singletons.traits.BuiltinTraits.NoLayeredCallbacks;
import com.oracle.svm.shared.singletons.traits.SingletonTraits;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import jdk.graal.compiler.graph.NodeSourcePosition;
import jdk.vm.ci.code.BytecodePosition;
import jdk.vm.ci.meta.JavaType;
import jdk.vm.ci.meta.ResolvedJavaMethod;
import jdk.vm.ci.meta.UnresolvedJavaType;

@SingletonTraits(access = BuildtimeAccessOnly.class, layeredCallbacks = NoLayeredCallbacks.class, other = Disallowed.class)
public class PGODataProfilesLookup implements PGOProfilesLookup {
    /**
     * Set to null by clear(); each query that tests it for null then returns an empty result
     * instead of reading data.
     */
    private PGOData profile;
    /**
     * Translates the global type and method IDs stored in the profile into the analysis universe;
     * entries whose IDs it cannot map are skipped by the consumers.
     */
    private IDMapper idMapper;

    /**
     * Total conditional profile execution count per analysis method ID.
     */
    private Map<Integer, Long> methodTotalConditionalProfileValues;

    /**
     * Three maps keyed by the global IDs found in profile payloads: analysis types, analysis
     * methods, and types that stay unresolved, the last used only for instanceof profiles.
     */
    public record IDMapper(
                    Map<Integer, AnalysisType> globalIDToAnalysisType,
                    Map<Integer, AnalysisMethod> globalIDToAnalysisMethod,
                    Map<Integer, UnresolvedJavaType> unresolvedJavaTypeMap) {
        /**
         * Starts with three empty mutable HashMaps so the caller can fill them before building a
         * lookup.
         */
        public IDMapper() {
            this(new HashMap<>(), new HashMap<>(), new HashMap<>());
        }
    }

    /**
     * Both arguments are required; the constructor also walks the whole forest once to precompute
     * the per-method conditional totals.
     */
    public PGODataProfilesLookup(PGOData profile, IDMapper idMapper) {
        this.profile = Objects.requireNonNull(profile);
        this.idMapper = Objects.requireNonNull(idMapper);
        this.methodTotalConditionalProfileValues = calculateMethodTotalConditionalProfileValues(profile);
    }

    /**
     * Calculates a map of ({@link AnalysisMethod} ID, total conditional profile execution count)
     */
    private static Map<Integer, Long> calculateMethodTotalConditionalProfileValues(PGOData profile) {
        // Keys are analysis method IDs taken from the callee end of each context, so a method's
        // total includes its conditional counts from every context in which it appears.
        Map<Integer, Long> methodConditionalProfileValues = new HashMap<>();
        profile.metadata().forest().forEach((cursor, context) -> {
            /* First, we want to find the head of this call stack */
            CodePosition[] headPosition = new CodePosition[]{null};
            // Only the first position yielded from the callee side is kept; its method ID keys the
            // sum for every conditional payload on this node.
            context.traverseFromCallee(codePosition -> {
                if (headPosition[0] == null) {
                    headPosition[0] = codePosition;
                }
            });
            cursor.forEachPayload(payload -> {
                if (payload instanceof ConditionalPayload conditionalPayload) {
                    /* Add up all executions of conditionals which pertain to this method */
                    for (int i = 0; i < conditionalPayload.length(); i++) {
                        long counterValue = conditionalPayload.readTotalCounterValue(profile.commonInstrumentationData().storage(), i);
                        // Zero counters add nothing, so a method whose conditionals never ran gets
                        // no entry and getTotalConditionalProfileValue reports no profile for it.
                        if (counterValue <= 0) {
                            assert counterValue == 0 : "Negative value in conditional counter: " + counterValue;
                        } else {
                            // The sum starts at 0 for a new method ID; for example, counters 3, 0
                            // and 5 add 8 to that method's total.
                            methodConditionalProfileValues.compute(headPosition[0].methodID(), (integer, count) -> (count != null ? count : 0) + counterValue);
                        }
                    }

                }
            });
        });
        return methodConditionalProfileValues;
    }

    /* Call count related profiles. */

    @Override
    public Optional<ProfiledValue<Long>> getCallCountProfile(HostedMethod method) {
        if (null == profile) {
            return Optional.empty();
        }
        BestFit bestFit = profile.metadata().forest().findBestFit(callingContext(method));
        if (null == bestFit) {
            return Optional.empty();
        }

        MethodEntryPayloadConsumer consumer = new MethodEntryPayloadConsumer();
        bestFit.cursor().forEachPayloadWithCallers(consumer);
        if (consumer.count == 0L) {
            return Optional.empty();
        }
        return Optional.of(new ProfiledValue<>(profile.source(), consumer.count));
    }

    @Override
    public boolean isExecuted(HostedMethod method) {
        // True only when a profiled source reports a positive call count.
        return getCallCountOrZero(method) > 0L;
    }

    @Override
    public long getCallCountOrZero(HostedMethod method) {
        // A count from a source that is not profiled is treated as zero, as is a missing profile.
        return getCallCountProfile(method).map(p -> p.source().isProfiled() ? p.value() : 0L).orElse(0L);
    }

    private static CallingContext callingContext(HostedMethod method) {
        // Uses the wrapped analysis method's ID because that ID space is the one stored in the
        // forest; bci 0 marks method entry.
        return CallingContext.withCallee(new CodePosition(method.wrapped.getId(), 0), CallingContext.empty());
    }

    /**
     * A payload consumer for accessing the call count.
     */
    private final class MethodEntryPayloadConsumer implements PayloadConsumer {
        /**
         * Summed with plain addition over every MethodEntryPayload the cursor visits.
         */
        long count;

        @Override
        public void accept(Payload payload) {
            if (payload instanceof MethodEntryPayload methodEntryPayload) {
                this.count += methodEntryPayload.readTotalCounterValue(profile.commonInstrumentationData().storage());
            }
        }
    }

    /* Virtual invoke related profiles. */

    @Override
    public Optional<Map<AnalysisType, Long>> getVirtualInvokeProfile(BytecodePosition position) {
        // Returns receiver type counts at a virtual call site, using the fallback search in
        // applyPayloadConsumerToBestFit; an empty map becomes an empty Optional.
        if ((null == profile) || (null == position)) {
            return Optional.empty();
        }
        CallingContext context = convert(position);
        BestFit bestFit = profile.metadata().forest().findBestFit(context);
        if (null == bestFit) {
            return Optional.empty();
        }

        VirtualCallPayloadConsumer payloadConsumer = new VirtualCallPayloadConsumer();
        applyPayloadConsumerToBestFit(bestFit, payloadConsumer);
        return payloadConsumer.virtualInvokeProfile.isEmpty() ? Optional.empty() : Optional.of(payloadConsumer.virtualInvokeProfile);

    }

    @Override
    public Optional<Map<AnalysisMethod, Long>> getVirtualInvokeMethodProfile(BytecodePosition position) {
        // Target-method profiles exist only if the profile recorded the
        // "virtualInvokeMethodProfiles" category; otherwise the forest is not searched at all.
        if ((null == profile) || (null == position) || !profileCategoryRecorded("virtualInvokeMethodProfiles")) {
            return Optional.empty();
        }
        CallingContext context = convert(position);
        BestFit bestFit = profile.metadata().forest().findBestFit(context);
        if (null == bestFit) {
            return Optional.empty();
        }
        var payloadConsumer = new SampledVirtualCallPayloadConsumer();
        applyPayloadConsumerToBestFit(bestFit, payloadConsumer);
        return payloadConsumer.isEmpty() ? Optional.empty() : Optional.of(payloadConsumer.sampledVirtualInvokeProfiles);
    }

    @Override
    public Optional<Map<JavaType, Long>> getInstanceofProfile(BytecodePosition position) {
        if ((null == profile) || (null == position)) {
            return Optional.empty();
        }

        CallingContext context = convert(position);
        BestFit bestFit = profile.metadata().forest().findBestFit(context);
        if (null == bestFit) {
            return Optional.empty();
        }
        InstanceofPayloadConsumer payloadConsumer = new InstanceofPayloadConsumer();
        applyPayloadConsumerToBestFit(bestFit, payloadConsumer);
        return payloadConsumer.instanceOfProfile.isEmpty() ? Optional.empty() : Optional.of(payloadConsumer.instanceOfProfile);
    }

    @Override
    public boolean profileCategoryRecorded(String category) {
        // Reads the profile directly and does not test it for null.
        return profile.recordedProfileCategories().contains(category);
    }

    /**
     * isEmpty lets applyPayloadConsumerToBestFit stop at the first cursor that gives this consumer
     * any data.
     */
    private abstract class PayloadConsumerWithIsEmptyCheck implements PayloadConsumer {
        /** Whether this {@link PayloadConsumerWithIsEmptyCheck} has read some data. */
        abstract boolean isEmpty();
    }

    /**
     * A payload consumer for accessing the first call timestamp.
     */
    private final class TimestampPayloadConsumer extends PayloadConsumerWithIsEmptyCheck {
        /* The earliest timestamp we have seen */
        long timestamp;

        @Override
        boolean isEmpty() {
            // Zero stands for "nothing read yet", so a recorded timestamp of exactly 0 counts as
            // no data.
            return timestamp == 0;
        }

        @Override
        public void accept(Payload payload) {
            if (payload instanceof TimestampPayload timestampPayload) {
                long value = timestampPayload.readCallTimestamp(profile.commonInstrumentationData().storage());
                // Keeps the smallest value seen; for example, timestamps 50 then 20 leave 20.
                if (isEmpty() || (value < timestamp)) {
                    timestamp = value;
                }
            }
        }
    }

    /**
     * A payload consumer for easily accessing and processing instance-of profiles.
     */
    private final class InstanceofPayloadConsumer extends PayloadConsumerWithIsEmptyCheck {

        Map<JavaType, Long> instanceOfProfile = new HashMap<>();

        @Override
        public void accept(Payload payload) {
            if (payload instanceof InstanceOfPayload instanceOfPayload) {
                for (int i = 0; i < instanceOfPayload.length(); i++) {
                    int typeID = instanceOfPayload.typeID(profile.commonInstrumentationData().storage(), i);
                    long typeCount = instanceOfPayload.readTotalCounterValue(profile.commonInstrumentationData().storage(), i);
                    assert typeCount >= 0 : "Negative value in virtual call counter: " + typeCount;

                    // A type ID missing from the analysis types is tried against the unresolved
                    // types; an ID found in neither map is dropped.
                    AnalysisType analysisType = idMapper.globalIDToAnalysisType.get(typeID);
                    if (analysisType == null) {
                        UnresolvedJavaType unresolvedJavaType = idMapper.unresolvedJavaTypeMap.get(typeID);
                        if (unresolvedJavaType != null) {
                            instanceOfProfile.merge(unresolvedJavaType, typeCount, PGODataProfilesLookup::overflowSafeAdd);
                        }
                    } else {
                        instanceOfProfile.merge(analysisType, typeCount, PGODataProfilesLookup::overflowSafeAdd);
                    }
                }
            }
        }

        @Override
        boolean isEmpty() {
            return instanceOfProfile.isEmpty();
        }
    }

    /**
     * A payload consumer that accumulates the receiver type counts of a virtual call site.
     */
    private final class VirtualCallPayloadConsumer extends PayloadConsumerWithIsEmptyCheck {
        Map<AnalysisType, Long> virtualInvokeProfile = new HashMap<>();

        @Override
        public void accept(Payload payload) {
            if (payload instanceof VirtualCallPayload virtualCallPayload) {
                for (int i = 0; i < virtualCallPayload.length(); i++) {
                    int typeID = virtualCallPayload.typeID(profile.commonInstrumentationData().storage(), i);
                    long typeCount = virtualCallPayload.readTotalCounterValue(profile.commonInstrumentationData().storage(), i);

                    AnalysisType analysisType = idMapper.globalIDToAnalysisType.get(typeID);
                    // Only mapped types with positive counts are merged; with assertions enabled,
                    // any entry that is not merged must have a zero count.
                    if (analysisType != null && typeCount > 0) {
                        virtualInvokeProfile.merge(analysisType, typeCount, PGODataProfilesLookup::overflowSafeAdd);
                    } else {
                        assert typeCount == 0 : "Negative value in virtual call counter: " + typeCount;
                    }
                }
            }
        }

        @Override
        boolean isEmpty() {
            return virtualInvokeProfile.isEmpty();
        }
    }

    private final class SampledVirtualCallPayloadConsumer extends PayloadConsumerWithIsEmptyCheck {
        private final Map<AnalysisMethod, Long> sampledVirtualInvokeProfiles = new HashMap<>();

        @Override
        public void accept(Payload payload) {
            if (payload instanceof MethodTrackingVirtualCallPayload virtualCallPayload) {
                for (int i = 0; i < virtualCallPayload.length(); i++) {
                    int methodID = virtualCallPayload.methodID(i);
                    // The value is the sample total for the method at index i of this payload.
                    long numSamplesForMethod = virtualCallPayload.totalComponentValueFromMethodIDIndex(profile.commonInstrumentationData().storage(), i);
                    AnalysisMethod analysisMethod = idMapper.globalIDToAnalysisMethod.get(methodID);

                    // As for receiver types, unmapped method IDs and zero counts are skipped, and
                    // with assertions enabled a skipped entry must have zero samples.
                    if (analysisMethod != null && numSamplesForMethod > 0L) {
                        sampledVirtualInvokeProfiles.merge(analysisMethod, numSamplesForMethod, PGODataProfilesLookup::overflowSafeAdd);
                    } else {
                        assert numSamplesForMethod == 0L : "Negative number of samples: " + numSamplesForMethod + " for method ID " + methodID;
                    }
                }
            }
        }

        @Override
        boolean isEmpty() {
            return this.sampledVirtualInvokeProfiles.isEmpty();
        }
    }

    @Override
    public Optional<ProfiledValue<Long>> getFirstCallTimestampProfile(HostedMethod method) {
        if (null == profile) {
            return Optional.empty();
        }
        BestFit bestFit = profile.metadata().forest().findBestFit(callingContext(method));
        if (null == bestFit) {
            return Optional.empty();
        }

        // Same lookup as the call count, but keeps the minimum first-call timestamp over the
        // best-fit node and its callers.
        TimestampPayloadConsumer consumer = new TimestampPayloadConsumer();
        bestFit.cursor().forEachPayloadWithCallers(consumer);
        if (consumer.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(new ProfiledValue<>(profile.source(), consumer.timestamp));
    }

    /**
     * Follows the getCaller chain from the given position outward, so the list is innermost first;
     * each entry pairs the analysis method ID with that frame's bci.
     */
    private static CallingContext convert(BytecodePosition position) {
        List<CodePosition> context = new ArrayList<>();
        for (BytecodePosition currentPosition = position; currentPosition != null; currentPosition = currentPosition.getCaller()) {
            AnalysisMethod method = method(currentPosition);
            context.add(new CodePosition(method.getId(), currentPosition.getBCI()));
        }
        return CallingContext.create(context);
    }

    /**
     * Hosted methods are unwrapped to their analysis methods so that IDs match the profile; any
     * other method class throws IllegalStateException.
     */
    private static AnalysisMethod method(BytecodePosition currentPosition) {
        ResolvedJavaMethod method = currentPosition.getMethod();
        if (method instanceof AnalysisMethod analysisMethod) {
            return analysisMethod;
        } else if (method instanceof HostedMethod hostedMethod) {
            return hostedMethod.getWrapped();
        }
        throw new IllegalStateException("Unknown subclass of ResolvedJavaMethod");
    }

    /**
     * Applies a {@link PayloadConsumerWithIsEmptyCheck} to the given bestFit. If the {@link BestFit} cursor has no
     * profile data, its callers are checked on a full match, and the callee context otherwise.
     */
    private static void applyPayloadConsumerToBestFit(BestFit bestFit, PayloadConsumerWithIsEmptyCheck payloadConsumer) {
        // Search order: the best-fit node's own payloads, then, on a full match, the same node
        // together with its callers, else the cursors of the callee context from last to first.
        bestFit.cursor().forEachPayload(payloadConsumer);
        if (!payloadConsumer.isEmpty()) {
            return;
        }
        // The consumer is still empty here, so the pass that includes the node's own payloads
        // again cannot double-count anything.
        if (bestFit.fullyMatchedCallingContext()) {
            bestFit.cursor().forEachPayloadWithCallers(payloadConsumer);
            return;
        }

        /*
         * Walk through the cursors of the callee context in reverse order until one of them yields data.
         */
        for (Cursor cursor : bestFit.calleeContext().reversed()) {
            // The first cursor yielding data ends the search, so data from different callee
            // cursors is never combined.
            cursor.forEachPayload(payloadConsumer);
            if (!payloadConsumer.isEmpty()) {
                break;
            }
        }
    }

    /**
     * Overflow-safe addition for instrumentation counters. Normalizes negative inputs to zero and saturates to
     * {@link Long#MAX_VALUE} instead of overflowing.
     */
    private static long overflowSafeAdd(long x, long y) {
        assert x >= 0 && y >= 0 : "Negative counter value";
        // With assertions disabled, negative inputs count as 0; a sum that wraps past
        // Long.MAX_VALUE turns negative and is replaced, so Long.MAX_VALUE + 1 yields
        // Long.MAX_VALUE.
        long sum = Math.max(0, x) + Math.max(0, y);
        return sum >= 0 ? sum : Long.MAX_VALUE;
    }

    /* Conditional profiles related profiles. */

    @Override
    public Optional<ProfiledValue<long[]>> getConditionalProfile(BytecodePosition position) {
        if (null == profile) {
            return Optional.empty();
        }
        // Returns a flat array of (bci, successor, count) triples for the conditionals recorded at
        // this position, or empty if none were found.
        BestFit bestFit = profile.metadata().forest().findBestFit(convert(position));
        if (null == bestFit) {
            return Optional.empty();
        }

        ConditionalPayloadConsumer payloadConsumer = new ConditionalPayloadConsumer();
        applyPayloadConsumerToBestFit(bestFit, payloadConsumer);
        return payloadConsumer.profileValues == null ? Optional.empty() : Optional.of(new ProfiledValue<>(profile.source(), payloadConsumer.profileValues));
    }

    @Override
    public Optional<ProfiledValue<Long>> getTotalConditionalProfileValue(HostedMethod method) {
        // Only precomputed totals are read here; the forest is not searched again.
        int methodID = method.getWrapped().getId();
        /* Methods without recorded conditional counts have no profile. */
        return methodTotalConditionalProfileValues.containsKey(methodID) ? Optional.of(new ProfiledValue<>(profile.source(), methodTotalConditionalProfileValues.get(methodID))) : Optional.empty();
    }

    @Override
    public long getTotalConditionalProfileValueOrZero(HostedMethod method) {
        // The int literal 0 widens to long, so an unprofiled source yields 0 just as a missing
        // profile does.
        return getTotalConditionalProfileValue(method).map(p -> p.source().isProfiled() ? p.value() : 0).orElse(0L);
    }

    /**
     * A payload consumer that assembles the conditional control profiles array and accumulates the counters.
     */
    private final class ConditionalPayloadConsumer extends PayloadConsumerWithIsEmptyCheck {
        /**
         * Laid out as triples [bci, successor, count]; for example, a payload of length 2 gives
         * six entries, with the counts at indexes 2 and 5.
         */
        long[] profileValues;

        @Override
        public void accept(Payload payload) {
            if (payload instanceof ConditionalPayload conditionalPayload) {
                if (profileValues == null) {
                    // The first ConditionalPayload seen fixes the array size and fills in the bci
                    // and successor of each triple.
                    profileValues = new long[3 * conditionalPayload.length()];
                    for (int i = 0; i < conditionalPayload.length(); i++) {
                        profileValues[3 * i] = conditionalPayload.bciAt(i);
                        profileValues[3 * i + 1] = conditionalPayload.successorAt(i);
                    }
                }
                // A later payload of a different length is skipped entirely, because its indexes
                // would not line up with the existing triples.
                if (3 * conditionalPayload.length() != profileValues.length) {
                    return;
                }
                for (int i = 0; i < conditionalPayload.length(); i++) {
                    long counterValue = conditionalPayload.readTotalCounterValue(profile.commonInstrumentationData().storage(), i);
                    // Zero counters leave the count slot unchanged; with assertions enabled, a
                    // negative counter fails.
                    if (counterValue <= 0) {
                        assert counterValue == 0 : "Negative value in conditional counter: " + counterValue;
                        continue;
                    }
                    // Counts for the same index are summed across payloads, saturating at
                    // Long.MAX_VALUE.
                    profileValues[3 * i + 2] = overflowSafeAdd(profileValues[3 * i + 2], counterValue);
                }
            }
        }

        @Override
        boolean isEmpty() {
            return profileValues == null;
        }
    }

    /* Monitor profiles. */

    @Override
    public Optional<Map<AnalysisType, Long>> getMonitorProfiles() {
        if (null == profile) {
            return Optional.empty();
        }
        Map<AnalysisType, Long> analysisMonitorProfiles = new HashMap<>();

        // The metadata lists the monitored type IDs, and each count is read from the
        // instrumentation storage by that same ID.
        profile.metadata().forEachMonitorTypeID(typeID -> {
            AnalysisType analysisType = idMapper.globalIDToAnalysisType.get(typeID);
            long count = profile.commonInstrumentationData().readMonitorCount(typeID);
            // Type IDs missing from IDMapper are dropped.
            if (analysisType != null) {
                analysisMonitorProfiles.put(analysisType, count);
            }
        });

        // Returns an empty Optional when no monitored type could be mapped.
        return analysisMonitorProfiles.isEmpty() ? Optional.empty() : Optional.of(analysisMonitorProfiles);
    }

    /* Sampling profiles. */

    @Override
    public Optional<Map<NodeSourcePosition, Long>> getSampleCounts() {
        if (null == profile) {
            return Optional.empty();
        }
        // Unlike most queries here, this one returns a present Optional even if the map is empty.
        return Optional.of(samplesAsMap());
    }

    private Map<NodeSourcePosition, Long> samplesAsMap() {
        Map<NodeSourcePosition, Long> returnValue = new HashMap<>();

        // Visits each sampled calling context; contexts with zero samples are left out of the
        // result.
        profile.samplingData().samples().topDown((callingContext, value) -> {
            if (value > 0L) {
                NodeSourcePosition profilingHostedCodePositions = convert(callingContext);
                returnValue.put(profilingHostedCodePositions, value);
            }
        });
        return returnValue;
    }

    private NodeSourcePosition convert(CallingContext callingContext) {
        NodeSourcePosition[] converted = new NodeSourcePosition[]{
                        null
        };
        // If building a position throws IllegalArgumentException, the assertion fails when
        // assertions are enabled; otherwise the position built so far, or null, is returned.
        try {
            List<CodePosition> fromCallee = new ArrayList<>();
            callingContext.traverseFromCallee(fromCallee::add);
            // Built from the outermost caller in, each step taking the previous result as its
            // caller, so converted[0] is the innermost (sampled) position and its callers follow.
            for (CodePosition codePosition : fromCallee.reversed()) {
                // Each step wraps the previous result as its caller and maps the method ID through
                // the IDMapper.
                converted[0] = new NodeSourcePosition(converted[0], idMapper.globalIDToAnalysisMethod.get(codePosition.methodID()), codePosition.bci());
            }
        } catch (IllegalArgumentException e) {
            assert false : "Unexpected exception: such cases should be filtered out when building PGOData!";
        }
        return converted[0];
    }

    @Override
    public Optional<List<ProfilingImageHeapReason>> getContextAugmentedHeapPaths() {
        if (null == profile) {
            return Optional.empty();
        }
        // Returns the list of heap paths held in the profile's object-access data, not a new list.
        return Optional.of(profile.commonInstrumentationData().objectAccessInstrumentationData().contextAugmentedHeapPaths());
    }

    @Override
    public Optional<List<Long>> getImageHeapAccessProfiles() {
        if (null == profile) {
            return Optional.empty();
        }

        // Returns the IDs of the heap paths that were accessed, as stored in the profile's
        // object-access data.
        return Optional.of(profile.commonInstrumentationData().objectAccessInstrumentationData().accessedContextAugmentedHeapPathIDs());
    }

    @Override
    public void clear() {
        // After this, null-checked queries return empty; the cached totals are emptied before
        // their reference is dropped.
        this.profile = null;
        this.idMapper = null;
        this.methodTotalConditionalProfileValues.clear();
        this.methodTotalConditionalProfileValues = null;
    }
}
