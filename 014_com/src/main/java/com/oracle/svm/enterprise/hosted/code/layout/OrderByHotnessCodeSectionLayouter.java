package com.oracle.svm.enterprise.hosted.code.layout;

import com.oracle.svm.hosted.meta.HostedMethod;
import com.oracle.svm.shared.singletons.traits.BuiltinTraits;
import com.oracle.svm.shared.singletons.traits.SingletonTraits;

import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.graalvm.collections.Pair;
import org.graalvm.collections.UnmodifiableEconomicMap;

/**
 * Orders methods according to method hotness, as indicated by the call counts.
 * <p>
 * Methods without profiles are appended at the end using the name and semantics layouter.
 */
@SingletonTraits(access = BuiltinTraits.BuildtimeAccessOnly.class, layeredCallbacks = BuiltinTraits.NoLayeredCallbacks.class, other = BuiltinTraits.PartiallyLayerAware.class)
public final class OrderByHotnessCodeSectionLayouter extends EnterpriseCodeSectionLayoutOptimizerBase {
    /** Sorts methods by their call count, from highest call count to lowest. */
    public static List<HostedMethod> sortMethodsByHotness(List<Pair<HostedMethod, Long>> hostedMethodsWithProfiles) {
        // The order is descending by count, and the sort is stable for equal counts.
        return hostedMethodsWithProfiles.stream()
                        .sorted(Comparator.comparingLong((Pair<HostedMethod, Long> p) -> p.getRight()).reversed())
                        .map(Pair::getLeft).collect(Collectors.toList());
    }

    @Override
    protected List<HostedMethod> layout(Set<HostedMethod> hostedMethods,
                    UnmodifiableEconomicMap<HostedMethod, UnmodifiableEconomicMap<HostedMethod, Long>> callEdgeInfoMap) {
        // This fills hostedMethodsWithProfiles and hostedMethodsWithoutProfiles, which are used
        // below.
        separateHostedMethodsWithAndWithoutProfiles(hostedMethods, callEdgeInfoMap);
        /* Sort methods with profiles by their hotness */
        List<HostedMethod> optimizedHostedMethodList = sortMethodsByHotness(hostedMethodsWithProfiles);
        /* Include methods that are not represented in the call graph */
        OrderByMethodNameAndSemanticsCodeSectionLayouter nameAndSemanticsCodeSectionLayouter = new OrderByMethodNameAndSemanticsCodeSectionLayouter();
        List<HostedMethod> orderedMethodsWithoutProfiles = nameAndSemanticsCodeSectionLayouter.layout(new HashSet<>(hostedMethodsWithoutProfiles), callEdgeInfoMap);
        optimizedHostedMethodList.addAll(orderedMethodsWithoutProfiles);
        checkCompilationsSize(hostedMethods, optimizedHostedMethodList);
        return optimizedHostedMethodList;
    }
}
