/*
 * Provides the plain hotness ordering and the descending-count sort that ClosestIsBestLayout also
 * uses to pick its top methods.
 */
package com.oracle.svm.enterprise.hosted.code.layout;

import com.oracle.svm.hosted.meta.HostedMethod;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.graalvm.collections.Pair;

/*
 * Orders profiled methods by descending call count, followed by unprofiled methods.
 */
final public class SortByHotnessLayout extends BaseLayoutStrategy implements CodeLayoutStrategy {

    SortByHotnessLayout(Map<HostedMethod, Map<HostedMethod, Long>> callerCalleeCounts, Set<HostedMethod> methods) {
        super(callerCalleeCounts, methods);
    }

    /**
     * Negating the count turns the ascending comparator into a descending one; the stream sort is
     * stable, so equal counts keep the order of profiledCompilations. Example: counts A 5, B 20, C
     * 5 yield B, A, C.
     */
    public static List<HostedMethod> sortByHotness(List<Pair<HostedMethod, Long>> profiledCompilations) {
        return profiledCompilations.stream()
                .sorted(Comparator.comparing(p -> -p.getRight()))
                .map(Pair::getLeft)
                .collect(Collectors.toList());
    }

    @Override
    public List<HostedMethod> computeOrder() {
        // checkSize then asserts that the profiled and unprofiled lists together cover every input
        // method.
        var fullyOptimized = sortByHotness(profiledMethods);
        fullyOptimized.addAll(unprofiledMethods);
        checkSize(fullyOptimized);
        return fullyOptimized;
    }
}
