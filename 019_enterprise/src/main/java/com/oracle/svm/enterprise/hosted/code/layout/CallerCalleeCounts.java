/*
 * Holds the per-caller maps of estimated callee call counts that CalculateCallerCalleeCountPhase
 * fills during compilation, keyed by method identity in a concurrent map, and returns read-only
 * views limited to a chosen set of methods.
 */
package com.oracle.svm.enterprise.hosted.code.layout;

import com.oracle.svm.core.util.ConcurrentIdentityHashMap;
import com.oracle.svm.hosted.meta.HostedMethod;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Collectors;

public class CallerCalleeCounts {

    private final ConcurrentMap<HostedMethod, Map<HostedMethod, Long>> callerCalleCounts = new ConcurrentIdentityHashMap<>();

    /**
     * Returns the live map rather than a copy; the counting phase puts into it directly.
     */
    public ConcurrentMap<HostedMethod, Map<HostedMethod, Long>> getCallerCalleeCounts() {
        return callerCalleCounts;
    }

    /**
     * Keeps only callers present in includedMethods, and for each one only callees also in it. A
     * kept caller whose callees are all excluded still maps to an empty map. The result and its
     * inner maps are new unmodifiable maps, so later writes to the live map do not show in them.
     */
    public Map<HostedMethod, Map<HostedMethod, Long>> restrictToMethods(Set<HostedMethod> includedMethods) {
        Set<HostedMethod> includedCallerMethods = callerCalleCounts.keySet().stream().filter(includedMethods::contains).collect(Collectors.toSet());
        Map<HostedMethod, Map<HostedMethod, Long>> result = new IdentityHashMap<>();
        for (HostedMethod m : includedCallerMethods) {
            Map<HostedMethod, Long> includedCalleeMethods = new IdentityHashMap<>();
            Map<HostedMethod, Long> allCallees = callerCalleCounts.get(m);
            for (Map.Entry<HostedMethod, Long> entry : allCallees.entrySet()) {
                HostedMethod calleeMethod = entry.getKey();
                if (includedMethods.contains(calleeMethod)) {
                    Long count = entry.getValue();
                    includedCalleeMethods.put(calleeMethod, count);
                }
            }
            result.put(m, Collections.unmodifiableMap(includedCalleeMethods));
        }
        return Collections.unmodifiableMap(result);
    }

}
