/*
 * Adjusts the hosted build configuration for profile use. Every compile queue is a profiling
 * compile queue. When profiles are given through PGOFeature's ProfilesUse option, static analysis
 * results come from a profile converter. Synchronized types are then chosen from the profiler's
 * monitor counts instead of the inherited logic.
 */
package com.oracle.svm.enterprise.hosted;

import com.oracle.graal.pointsto.BigBang;
import com.oracle.graal.pointsto.meta.AnalysisType;
import com.oracle.graal.pointsto.results.StaticAnalysisResultsBuilder;
import com.oracle.svm.enterprise.hosted.aotprofiling.AotProfiler;
import com.oracle.svm.enterprise.hosted.aotprofiling.ProfileConverter;
import com.oracle.svm.enterprise.hosted.code.ProfilingCompileQueue;
import com.oracle.svm.enterprise.hosted.pgo.PGOFeature;
import com.oracle.svm.hosted.FeatureHandler;
import com.oracle.svm.hosted.HostedConfiguration;
import com.oracle.svm.hosted.code.CompileQueue;
import com.oracle.svm.hosted.code.SharedRuntimeConfigurationBuilder;
import com.oracle.svm.hosted.meta.HostedUniverse;

import java.util.Set;
import java.util.concurrent.ForkJoinPool;

import jdk.graal.compiler.api.replacements.SnippetReflectionProvider;
import jdk.graal.compiler.debug.DebugContext;

public class EnterpriseHostedConfiguration extends HostedConfiguration {

    /**
     * A type needs at least this many recorded monitor uses to qualify. For example, a count of 1
     * is skipped and a count of 2 qualifies.
     */
    private static final int monitorFieldMinCount = 2;

    @Override
    public CompileQueue createCompileQueue(DebugContext debug, FeatureHandler featureHandler, HostedUniverse hUniverse, SharedRuntimeConfigurationBuilder runtimeConfigurationBuilder,
                    boolean deoptimizeAll, SnippetReflectionProvider snippetReflectionProvider, ForkJoinPool executorService) {
        // A ProfilingCompileQueue is created whether or not profiles are used.
        return new ProfilingCompileQueue(debug, featureHandler, hUniverse, runtimeConfigurationBuilder, deoptimizeAll, snippetReflectionProvider, executorService);
    }

    @Override
    public StaticAnalysisResultsBuilder createStaticAnalysisResultsBuilder(BigBang bb, HostedUniverse universe) {
        if (isUsingAOTProfiles()) {
            // With profiles, analysis results are built by the profile converter; otherwise the
            // inherited builder is used.
            return new ProfileConverter(bb, universe);
        } else {
            return super.createStaticAnalysisResultsBuilder(bb, universe);
        }
    }

    @Override
    public void processedSynchronizedTypes(BigBang bigbang, HostedUniverse hUniverse, Set<AnalysisType> synchronizedTypes) {
        if (isUsingAOTProfiles()) {
            // Each type whose monitor count reaches monitorFieldMinCount goes to
            // maybeSetMonitorField along with the synchronized type set. Types below the threshold
            // are skipped.
            AotProfiler.instance().getMonitorCounts().forEach((type, count) -> {
                if (count >= monitorFieldMinCount) {
                    maybeSetMonitorField(hUniverse, synchronizedTypes, type);
                }
            });
        } else {
            super.processedSynchronizedTypes(bigbang, hUniverse, synchronizedTypes);
        }
    }

    public boolean isUsingAOTProfiles() {
        // Profiles count as used once ProfilesUse has been set explicitly, whatever its value.
        return PGOFeature.Options.ProfilesUse.hasBeenSet();
    }
}
