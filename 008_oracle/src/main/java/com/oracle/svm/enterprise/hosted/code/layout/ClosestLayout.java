package com.oracle.svm.enterprise.hosted.code.layout;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.oracle.svm.hosted.meta.HostedMethod;

/**
 * Places each method, hottest first, and right after it the callees it calls most, depth first,
 * so that a caller and its hottest callees are close. The unprofiled methods come last.
 */
public final class ClosestLayout extends CodeLayoutBase implements CodeLayoutOrder {
    ClosestLayout(Map<HostedMethod, Map<HostedMethod, Long>> callerCalleeCounts, Set<HostedMethod> methods) {
        super(callerCalleeCounts, methods);
    }

    @Override
    public List<HostedMethod> orderMethods() {
        Set<HostedMethod> profiled = new LinkedHashSet<>(SortByHotnessOrder.sortByCallCount(profiledMethods));
        Set<HostedMethod> placed = new LinkedHashSet<>();
        for (HostedMethod method : profiled) {
            place(method, profiled, placed);
        }
        List<HostedMethod> result = new ArrayList<>(placed);
        result.addAll(unprofiledMethods);
        checkOrderSize(result);
        return result;
    }

    private void place(HostedMethod method, Set<HostedMethod> profiled, Set<HostedMethod> placed) {
        if (!profiled.contains(method) || !placed.add(method)) {
            return;
        }
        Map<HostedMethod, Long> callees = callerCalleeCounts.get(method);
        if (callees != null) {
            callees.entrySet().stream().sorted(Map.Entry.<HostedMethod, Long> comparingByValue(Comparator.reverseOrder())).forEach(e -> place(e.getKey(), profiled, placed));
        }
    }
}
