/*
 * Places profiled methods first in descending call count, then appends the unprofiled methods in
 * the input set's iteration order.
 */
package com.oracle.svm.enterprise.hosted.code.layout;

import com.oracle.svm.hosted.meta.HostedMethod;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.graalvm.collections.Pair;

public final class SortByHotnessOrder extends CodeLayoutBase implements CodeLayoutOrder {
    SortByHotnessOrder(Map<HostedMethod, Map<HostedMethod, Long>> callerCalleeCounts, Set<HostedMethod> methods) {
        super(callerCalleeCounts, methods);
    }

    public static List<HostedMethod> sortByCallCount(List<Pair<HostedMethod, Long>> methods) {
        // Negating the count makes the ascending comparator sort hottest first. The stream sort is
        // stable, so counts 5, 9, 5 give 9, 5, 5 with the two 5s in their list order.
        return methods.stream().sorted(Comparator.comparing(p -> -1 * p.getRight())).map(p -> p.getLeft()).collect(Collectors.toList());
    }

    @Override
    public List<HostedMethod> orderMethods() {
        List<HostedMethod> result = sortByCallCount(profiledMethods);
        result.addAll(unprofiledMethods);

        checkOrderSize(result);
        return result;
    }


}
