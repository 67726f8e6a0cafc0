/*
 * Supplies the build's factory choices: the extended host VM, the compile queue, type flow
 * builders that also handle Arrays.copyOf, the analysis results builder and the selection of types
 * that get a monitor field. Whether ProfilesUse has been set, checked through usesProfiles, drives
 * most of these choices. With profiles, the profiling results builders and profile-based monitor
 * selection are used; without them, the base class behavior applies. EnterpriseFeature registers
 * this object as the HostedConfiguration singleton.
 */
package com.oracle.svm.enterprise.hosted;

import com.oracle.graal.pointsto.BigBang;
import com.oracle.graal.pointsto.PointsToAnalysis;
import com.oracle.graal.pointsto.flow.MethodTypeFlow;
import com.oracle.graal.pointsto.flow.MethodTypeFlowBuilder;
import com.oracle.graal.pointsto.meta.AnalysisType;
import com.oracle.graal.pointsto.results.AbstractAnalysisResultsBuilder;
import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.core.option.HostedOptionValues;
import com.oracle.svm.enterprise.hosted.flow.ArrayCopyFlowBuilder;
import com.oracle.svm.enterprise.hosted.aotprofiling.ParseOnceResultsBuilder;
import com.oracle.svm.enterprise.hosted.aotprofiling.PgoProfileAggregator;
import com.oracle.svm.enterprise.hosted.aotprofiling.ProfilingResultsBuilder;
import com.oracle.svm.enterprise.hosted.hotcompile.AOTInlinerOptions;
import com.oracle.svm.enterprise.hosted.hotcompile.HotCompileQueue;
import com.oracle.svm.enterprise.hosted.hotcompile.HotInlineConfigurer;
import com.oracle.svm.enterprise.hosted.code.HostedCompileQueue;
import com.oracle.svm.enterprise.hosted.pgo.PGOFeature;
import com.oracle.svm.hosted.FeatureHandler;
import com.oracle.svm.hosted.HostedConfiguration;
import com.oracle.svm.hosted.SVMHost;
import com.oracle.svm.hosted.analysis.Inflation;
import com.oracle.svm.hosted.classinitialization.ClassInitializationSupport;
import com.oracle.svm.hosted.code.CompileQueue;
import com.oracle.svm.hosted.code.SharedRuntimeConfigurationBuilder;
import com.oracle.svm.hosted.meta.HostedUniverse;
import com.oracle.svm.hosted.substitute.UnsafeAutomaticSubstitutionProcessor;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ForkJoinPool;

import jdk.graal.compiler.api.replacements.SnippetReflectionProvider;
import jdk.graal.compiler.debug.DebugContext;
import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.options.OptionValues;
import org.graalvm.nativeimage.Platform;

public class EnterpriseHostedConfiguration extends HostedConfiguration {

    public SVMHost createHostVM(OptionValues options, ForkJoinPool executor, ClassLoader classLoader, ClassInitializationSupport classInitializationSupport, UnsafeAutomaticSubstitutionProcessor automaticSubstitutions, Platform platform) {
        return new EnterpriseHost(options, executor, classLoader, classInitializationSupport, automaticSubstitutions, platform);
    }

    public CompileQueue createCompileQueue(DebugContext debug, FeatureHandler featureHandler, HostedUniverse hUniverse, SharedRuntimeConfigurationBuilder runtimeConfiguration,
                    boolean deoptimizeEnabled, SnippetReflectionProvider snippetReflection, ForkJoinPool forkJoinPool) {
        // The hot compile queue, with its inline configurer, needs both the AOT inliner option and
        // a set profile. If either is missing, the build falls back to HostedCompileQueue.
        if (AOTInlinerOptions.AOTInliner.getValue(HostedOptionValues.singleton()) && usesProfiles()) {
            return new HotCompileQueue(debug, featureHandler, hUniverse, runtimeConfiguration,
                            deoptimizeEnabled, snippetReflection, forkJoinPool, new HotInlineConfigurer());
        }
        return new HostedCompileQueue(debug, featureHandler, hUniverse, runtimeConfiguration, deoptimizeEnabled, snippetReflection, forkJoinPool);
    }

    /**
     * Both overloads, one for a copied graph and one for an existing method flow, return the same
     * builder type. This way Arrays.copyOf nodes are modeled either way.
     */
    public MethodTypeFlowBuilder createMethodTypeFlowBuilder(PointsToAnalysis analysis, StructuredGraph graphCopy) {
        return new ArrayCopyFlowBuilder(analysis, graphCopy);
    }

    public MethodTypeFlowBuilder createMethodTypeFlowBuilder(PointsToAnalysis analysis, MethodTypeFlow methodFlow) {
        return new ArrayCopyFlowBuilder(analysis, methodFlow);
    }

    @Override
    public AbstractAnalysisResultsBuilder createStaticAnalysisResultsBuilder(Inflation analysis, HostedUniverse converter) {
        // Only a points-to analysis with profiles gets a custom builder. Parse-once mode picks
        // ParseOnceResultsBuilder, and otherwise ProfilingResultsBuilder is used. Any other
        // analysis, or a build without profiles, defers to the base class.
        if (analysis instanceof PointsToAnalysis) {
            PointsToAnalysis pta = (PointsToAnalysis) analysis;
            if (usesProfiles()) {
                if (SubstrateOptions.parseOnce()) {
                    return new ParseOnceResultsBuilder(pta, converter);
                } else {
                    return new ProfilingResultsBuilder(pta, converter);
                }
            }
        }
        return super.createStaticAnalysisResultsBuilder(analysis, converter);
    }

    @Override
    public void processedSynchronizedTypes(BigBang bb, HostedUniverse hUniverse, Set<AnalysisType> synchronizedTypes) {
        // With profiles, monitor fields come from the aggregated profile monitor counts instead of
        // the base logic. A type recorded with count 1 is skipped, while a count of 2 or more
        // sends the type and the given synchronizedTypes set to maybeSetMonitorField.
        if (usesProfiles()) {
            for (Map.Entry<AnalysisType, Long> kv : PgoProfileAggregator.instance().getMonitorCounts().entrySet()) {
                if (kv.getValue() >= 2L) {
                    AnalysisType type = kv.getKey();
                    maybeSetMonitorField(hUniverse, synchronizedTypes, type);
                }
            }
        } else {
            super.processedSynchronizedTypes(bb, hUniverse, synchronizedTypes);
        }
    }

    private static final int MONITOR_COUNT_THRESHOLD = 2;

    /**
     * Profiles count as used as soon as the ProfilesUse option has been set, whatever its value.
     */
    public boolean usesProfiles() {
        return PGOFeature.Options.ProfilesUse.hasBeenSet();
    }
}
