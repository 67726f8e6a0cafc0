/*
 * Orders profiled methods by descending call count and appends the unprofiled ones.
 */
package com.oracle.svm.enterprise.hosted.code.layout;

import com.oracle.svm.hosted.meta.HostedMethod;

import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.graalvm.collections.Pair;

public final class SortedLayout extends LayoutBase implements Layout {

    SortedLayout(Set<HostedMethod> methods) { super(methods); }

    public static List<HostedMethod> sortByCount(List<Pair<HostedMethod, Long>> profiledMethods) {
        // The stream sort is stable, so counts A=5, B=9, C=5 give B, A, C.
        return profiledMethods.stream().sorted(Comparator.comparing(pair -> -pair.getRight())).map(Pair::getLeft).collect(Collectors.toList());
    }

    @Override
    public List<HostedMethod> computeOrder() {
        var profileOrder = sortByCount(profiled);
        profileOrder.addAll(unprofiled);
        checkOrder(profileOrder);
        return profileOrder;
    }
}
