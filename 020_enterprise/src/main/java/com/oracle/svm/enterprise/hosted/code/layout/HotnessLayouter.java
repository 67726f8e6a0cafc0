/*
 * Lays out profiled methods from most to least called, followed by the methods the profile does
 * not reach.
 */
package com.oracle.svm.enterprise.hosted.code.layout;

import com.oracle.svm.hosted.meta.HostedMethod;

import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.graalvm.collections.Pair;
import org.graalvm.collections.UnmodifiableEconomicMap;

public final class HotnessLayouter extends BaseLayouter {

    public static List<HostedMethod> orderByHotness(List<Pair<HostedMethod, Long>> methodsWithHotness) {
        // Negating the count gives descending order. The sort is stable, so methods with equal
        // counts keep their partition order.
        return methodsWithHotness.stream()
                        .sorted(Comparator.comparing(pair -> -pair.getRight()))
                        .map(Pair::getLeft)
                        .collect(Collectors.toList());
    }

    @Override
    protected List<HostedMethod> layoutMethods(Set<HostedMethod> methods, UnmodifiableEconomicMap<HostedMethod, UnmodifiableEconomicMap<HostedMethod, Long>> callEdgeMap) {
        partitionByProfile(methods, callEdgeMap);
        List<HostedMethod> sortedProfiledMethods = orderByHotness(profiledMethods);
        // Unprofiled methods keep the iteration order of the input set.
        sortedProfiledMethods.addAll(unprofiledMethods);
        checkSizes(methods, sortedProfiledMethods);
        return sortedProfiledMethods;
    }
}
