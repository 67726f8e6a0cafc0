package com.oracle.svm.enterprise.hosted.code.layout;

import com.oracle.svm.hosted.meta.HostedMethod;

import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.graalvm.collections.Pair;
import org.graalvm.collections.UnmodifiableEconomicMap;

/**
 * Sorts methods by descending {@link PGOProfilesLookup#getCallCountProfile(HostedMethod) various
 * call count profiles} found for every method.
 *
 * @see PGOProfilesLookup#getCallCountProfile(HostedMethod)
 * @see CodeSectionLayoutOptimizationFeature.Optimization#SortByHotness
 */
public final class HotnessLayouter extends BaseLayouter {

    /**
     * Sorts a list of pairs in descending order of the associated execution count.
     *
     * @param hostedMethods Methods with their associated execution counts
     * @return Methods sorted in descending order of {@link Pair#getRight}.
     */
    public static List<HostedMethod> sortByDescendingCount(List<Pair<HostedMethod, Long>> hostedMethods) {
        // The negated count puts the highest counts first, so counts 5, 9 and 1 come out as 9, 5
        // and 1.
        return hostedMethods.stream()
                        .sorted(Comparator.comparing(pair -> -pair.getRight())).map(Pair::getLeft)
                        .collect(Collectors.toList());
    }

    @Override
    protected List<HostedMethod> layoutMethods(Set<HostedMethod> methods, UnmodifiableEconomicMap<HostedMethod, UnmodifiableEconomicMap<HostedMethod, Long>> profiledCallEdgeCounts) {
        // The profiled methods come before the unprofiled ones, which keep the iteration order of
        // the input set.
        collectProfiles(methods, profiledCallEdgeCounts);
        // first, sort the profiled methods by decreasing hotness
        List<HostedMethod> sortedMethods = sortByDescendingCount(profiledMethods);
        // add all methods that have no profile available
        sortedMethods.addAll(unprofiledMethods);

        checkSizes(methods, sortedMethods);

        return sortedMethods;
    }
}
