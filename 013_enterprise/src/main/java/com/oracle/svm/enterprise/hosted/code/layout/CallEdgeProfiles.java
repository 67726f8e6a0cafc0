package com.oracle.svm.enterprise.hosted.code.layout;

import com.oracle.svm.core.util.ConcurrentIdentityHashMap;
import com.oracle.svm.hosted.meta.HostedMethod;

import java.util.Set;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Collectors;

import org.graalvm.collections.EconomicMap;
import org.graalvm.collections.Equivalence;
import org.graalvm.collections.UnmodifiableEconomicMap;
import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

/**
 * Caller-to-callee counts, keyed by caller identity. The concurrent map lets record be called from
 * several threads.
 */
@Platforms(Platform.HOSTED_ONLY.class)
public class CallEdgeProfiles {
    // There should be only one caller-callee graph entry per caller (double entry should be checked).
    private final ConcurrentMap<HostedMethod, EconomicMap<HostedMethod, Long>> profilesByCaller = new ConcurrentIdentityHashMap<>();

    public boolean isUnrecorded(HostedMethod method) {
        return !profilesByCaller.containsKey(method);
    }
    /**
     * Stores the given map itself and replaces any earlier entry for the caller; the phases check
     * isUnrecorded first.
     */
    public void record(HostedMethod caller, EconomicMap<HostedMethod, Long> counts) {
        profilesByCaller.put(caller, counts);
    }

    /**
     * Retrieve profiles only containing the callers and callees that fall under the given scope.
     * Afterwards the recorded profiles are cleared unless they are kept.
     */
    public UnmodifiableEconomicMap<HostedMethod, UnmodifiableEconomicMap<HostedMethod, Long>> takeProfiles(Set<HostedMethod> scope) {
        // Callers outside the scope are dropped, and callees outside it are left out of each
        // caller's map. An in-scope caller with no in-scope callees still gets an empty map.
        Set<HostedMethod> profiledCallers = this.profilesByCaller.keySet().stream()
                .filter(scope::contains).collect(Collectors.toSet());

        EconomicMap<HostedMethod, UnmodifiableEconomicMap<HostedMethod, Long>> packed = EconomicMap.create(Equivalence.IDENTITY);

        for (HostedMethod caller : profiledCallers) {
            EconomicMap<HostedMethod, Long> inner = EconomicMap.create(Equivalence.IDENTITY);
            EconomicMap<HostedMethod, Long> callers = this.profilesByCaller.get(caller);
            for (HostedMethod callee : callers.getKeys()) {
                // Check only related caller-callee profiles are packed.
                if (scope.contains(callee)) {
                    inner.put(callee, callers.get(callee));
                }
            }
            // Add the caller with its callees that fall under the scope
            packed.put(caller, inner);
        }
        // Clears every recorded caller, including those outside the scope, unless keepProfiles was
        // called.
        clear(false);
        return packed;
    }

    private boolean kept = false;

    /** Keeps the {@link #profilesByCaller} data from being cleared by {@code clear(false)}. */
    public void keepProfiles() {
        // Nothing here resets the flag; once it is set, only clear(true) removes the data.
        kept = true;
    }

    /** Remove all callee counts from {@link #profilesByCaller}.
     * @param cleanKept forces the cleanup regardless of whether the data is kept.
     */
    public void clear(boolean cleanKept) {
        if (cleanKept || !kept) {
            this.profilesByCaller.clear();
        }
    }
}
