/*
 * Collects, per caller method, a map from each callee to its call count, as filled in by the
 * call-edge phases, and hands the whole matrix to the code layout. Callers are held in a
 * concurrent identity map, so phases may record from several threads, and each caller is expected
 * to be recorded once, which the phases assert through isUnrecorded. getCallEdges returns an
 * outer-level copy and, with assertions on, first checks that every callee was also recorded as a
 * caller. After clear the map reference is null, so any later getCallEdges fails.
 */
package com.oracle.svm.enterprise.hosted.code.layout;

import com.oracle.svm.core.util.ConcurrentIdentityHashMap;
import com.oracle.svm.core.util.VMError;
import com.oracle.svm.hosted.meta.HostedMethod;

import java.util.concurrent.ConcurrentMap;

import jdk.graal.compiler.debug.Assertions;

import org.graalvm.collections.EconomicMap;
import org.graalvm.collections.EconomicSet;
import org.graalvm.collections.Equivalence;
import org.graalvm.collections.UnmodifiableEconomicMap;
import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

/**
 * Matrix of method calls in the form of a Map representing caller->callee, where the value is the
 * number of calls.
 *
 * Each caller is expected to be recorded only once.
 */
@Platforms({Platform.HOSTED_ONLY.class})
public class CallEdgeMap {

    /**
     * Map of caller -> callee -> number of calls.
     */
    private ConcurrentMap<HostedMethod, EconomicMap<HostedMethod, Long>> callEdges = new ConcurrentIdentityHashMap<>();

    // True when no callee map has been stored for this caller yet; the phases assert this before
    // calling record.
    public boolean isUnrecorded(HostedMethod method) {
        return !callEdges.containsKey(method);
    }

    /**
     * Records method calls to the matrix.
     *
     * @param callerEntry caller entry
     * @param callees map of calls from caller (methods are keys, numbers of calls are values)
     */
    public void record(HostedMethod callerEntry, EconomicMap<HostedMethod, Long> callees) {
        // A second record for the same caller replaces the earlier map, and the given map object
        // itself is stored, so the caller must not keep changing it afterwards.
        callEdges.put(callerEntry, callees);
    }

    // Checks that the set of all recorded callers and all their callees has the same size as the
    // set of callers, which holds only when every callee was itself recorded. Example: A recorded
    // with callees {B} and B never recorded gives a union {A, B} of size 2 against 1 caller, and
    // the assert lists B.
    public void checkCoverage() {

        var allConsideredMethodsInPhase = EconomicSet.<HostedMethod> create(Equivalence.IDENTITY);

        // collects all recorded callers and all their callees
        allConsideredMethodsInPhase.addAll(callEdges.keySet());
        for (HostedMethod caller : callEdges.keySet()) {
            UnmodifiableEconomicMap<HostedMethod, Long> calls = callEdges.get(caller);
            allConsideredMethodsInPhase.addAll(calls.getKeys());
        }

        assert callEdges.keySet().size() == allConsideredMethodsInPhase.size() : "The number of methods for which the CalculateCallEdgeCountPhase/CalculateCallEdgeInfoPhase was called is not the same as the number of methods that are profiled/considered.\n" +
                        "Phase called for " + callEdges.keySet().size() + " methods, while the number of profiled/considered methods is " + allConsideredMethodsInPhase.size() + "\n" +
                        "Phase not called for: " + describeUnrecorded(allConsideredMethodsInPhase);
    }

    // For each considered method that is not a recorded caller, appends the method and every
    // recorded caller whose callee map contains it, ending each entry with a dashed separator.
    String describeUnrecorded(EconomicSet<HostedMethod> allConsideredMethodsInPhase) {

        StringBuilder s = new StringBuilder();
        for (HostedMethod method : allConsideredMethodsInPhase) {
            if (!callEdges.containsKey(method)) {
                s.append("\n").append(method);

                for (HostedMethod caller : callEdges.keySet()) {
                    if (callEdges.get(caller).containsKey(method)) {
                        s.append("\n  ").append(" called by\n").append(caller);
                    }
                }
                s.append("\n------------------");
            }
        }
        return s.toString();
    }

    public UnmodifiableEconomicMap<HostedMethod, UnmodifiableEconomicMap<HostedMethod, Long>> getCallEdges() {
        // callEdges is null only after clear, so this turns late access into an explicit error.
        if (callEdges == null) {
            throw VMError.shouldNotReachHere(new NullPointerException("Access to callEdgeMap after it's been cleared."));
        }
        // The coverage walk touches every edge, and its result is only an assert, so it runs only
        // when assertions are on.
        if (Assertions.assertionsEnabled()) {
            checkCoverage();
        }

        // Only the outer level is copied into a new identity map; the inner callee maps are the
        // same objects that were recorded.
        EconomicMap<HostedMethod, UnmodifiableEconomicMap<HostedMethod, Long>> map = EconomicMap.create(Equivalence.IDENTITY);
        for (var c : callEdges.keySet()) {
            map.put(c, callEdges.get(c));
        }

        return map;
    }

    public void clear() {
        // The null check makes a second call do nothing.
        if (callEdges != null) {
            callEdges.clear();
            callEdges = null;
        }
    }
}
