/*
 * Maps hosted methods to their precomputed inline info and serves it to the priority inliner as an
 * InlineInfoProvider. Lookups cast the method to HostedMethod, so a method of any other kind fails
 * with a ClassCastException.
 */
package com.oracle.svm.enterprise.hosted.phases;

import com.oracle.graal.phases.preciseinline.priorityinline.InlineInfo;
import com.oracle.graal.phases.preciseinline.priorityinline.InlineInfoProvider;
import com.oracle.svm.enterprise.hosted.inlining.HostedInlineInfo;
import com.oracle.svm.hosted.meta.HostedMethod;

import java.util.HashMap;
import java.util.Map;

import jdk.vm.ci.meta.ResolvedJavaMethod;

public class HostedInlineInfoMap extends InlineInfoProvider {
    /**
     * Either an empty map owned by this object or the caller's map, stored as given, so later
     * changes the caller makes to it are visible here.
     */
    private final Map<HostedMethod, HostedInlineInfo> inlineInfos;

    public HostedInlineInfoMap() {
        this.inlineInfos = new HashMap<>();
    }

    public HostedInlineInfoMap(Map<HostedMethod, HostedInlineInfo> inlineInfos) {
        this.inlineInfos = inlineInfos;
    }

    public HostedInlineInfo getInlineInfo(ResolvedJavaMethod method) {
        HostedMethod hostedMethod = (HostedMethod) method;
        // Returns null when the method has no entry.
        return inlineInfos.get(hostedMethod);
    }

    @Override
    public boolean hasInlineInfo(ResolvedJavaMethod method) {
        HostedMethod hostedMethod = (HostedMethod) method;
        return inlineInfos.containsKey(hostedMethod);
    }

    @Override
    public InlineInfo findInlineInfo(ResolvedJavaMethod method) {
        // Answers with the same entry as getInlineInfo, so it is null where hasInlineInfo is
        // false.
        return getInlineInfo(method);
    }
}
