package com.oracle.svm.enterprise.pgocounters.profiles;

import com.oracle.graal.enterprise.instrumentation.AbstractPathProfilingRegistry.ProfileData;
import com.oracle.graal.enterprise.instrumentation.AbstractPathProfilingRegistry.ProfilingContext;
import com.oracle.graal.enterprise.pathprofiling.PathProfiler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The path profiler of the image: the path profile of its registry, with the counters each path
 * updates and the information on those counters.
 */
public class SubstratePathProfiler extends PathProfiler {
    private final ProfilingContext profilingContext;
    private final ProfileData profileData;
    private final ConcurrentHashMap<Long, Map<Long, int[]>> counterIndexes;
    private final ConcurrentHashMap<Integer, ProfilingCounterInformation> counterInformation;

    /**
     * The maps are kept as given, not copied, so entries the caller adds later are seen here.
     */
    SubstratePathProfiler(ProfilingContext profilingContext, ProfileData profileData, ConcurrentHashMap<Long, Map<Long, int[]>> counterIndexes,
                    ConcurrentHashMap<Integer, ProfilingCounterInformation> counterInformation) {
        this.profilingContext = profilingContext;
        this.profileData = profileData;
        this.counterIndexes = counterIndexes;
        this.counterInformation = counterInformation;
    }
}
