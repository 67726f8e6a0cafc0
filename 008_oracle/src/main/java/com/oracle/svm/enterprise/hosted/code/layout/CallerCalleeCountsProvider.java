package com.oracle.svm.enterprise.hosted.code.layout;

import java.util.Map;
import java.util.Set;

import com.oracle.svm.hosted.meta.HostedMethod;

/** Gives, for each profiled caller among the methods, how often it called each of its callees. */
public interface CallerCalleeCountsProvider {
    Map<HostedMethod, Map<HostedMethod, Long>> callerCalleeCounts(Set<HostedMethod> methods);
}
