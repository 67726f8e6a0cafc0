/*
 * Adds enterprise hooks to the hosted compile queue that shape how each method's graph is built,
 * transformed and optimized. The graph builder configuration keeps full infopoints for classes
 * picked by the source-level debug filter. After parsing, a graph gets profile application when
 * profiles are supplied and control-split instrumentation when profiles are collected. The
 * post-parse canonicalization suite gains object inlining, a canonicalizer pass and optional
 * string store sinking, and the regular high tier can get a path-profiling phase ahead of
 * lowering. Default priority inlining graph size limits are set only when neither profile
 * collection nor profile use is active.
 */
package com.oracle.svm.enterprise.hosted.code;

import com.oracle.graal.phases.preciseinline.priorityinline.PriorityInlineOptions;
import com.oracle.graal.pointsto.meta.HostedProviders;
import com.oracle.svm.core.option.HostedOptionValues;
import com.oracle.svm.enterprise.core.DebugOptions;
import com.oracle.svm.enterprise.hosted.aotprofiling.ProfilingFeature;
import com.oracle.svm.enterprise.hosted.aotprofiling.ProfilingNodeFactory;
import com.oracle.svm.enterprise.hosted.objectinlining.ObjectInliningPhase;
import com.oracle.svm.enterprise.hosted.pgo.PGOFeature;
import com.oracle.svm.enterprise.hosted.phases.ProfileApplyPhase;
import com.oracle.svm.enterprise.hosted.stringinlining.StringStoreSinkPhase;
import com.oracle.svm.enterprise.pgocounters.PgoInstrumentationSupport;
import com.oracle.svm.enterprise.pgocounters.instrumentation.profiles.PgoPathOptions;
import com.oracle.svm.hosted.FeatureHandler;
import com.oracle.svm.hosted.code.CompilationInfoSupport;
import com.oracle.svm.hosted.code.CompileQueue;
import com.oracle.svm.hosted.code.SharedRuntimeConfigurationBuilder;
import com.oracle.svm.hosted.meta.HostedMethod;
import com.oracle.svm.hosted.meta.HostedUniverse;

import java.util.Collections;
import java.util.ListIterator;
import java.util.concurrent.ForkJoinPool;

import jdk.graal.compiler.api.replacements.SnippetReflectionProvider;
import jdk.graal.compiler.debug.DebugContext;
import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderConfiguration;
import jdk.graal.compiler.options.OptionValues;
import jdk.graal.compiler.phases.BasePhase;
import jdk.graal.compiler.phases.PhaseSuite;
import jdk.graal.compiler.phases.common.CanonicalizerPhase;
import jdk.graal.compiler.phases.common.LoweringPhase;
import jdk.graal.compiler.phases.tiers.HighTierContext;
import jdk.graal.compiler.phases.tiers.Suites;
import org.graalvm.nativeimage.ImageSingletons;

import com.oracle.graal.enterprise.instrumentation.ControlSplitIndexer;

public class HostedCompileQueue extends CompileQueue {
    public HostedCompileQueue(DebugContext debug, FeatureHandler featureHandler, HostedUniverse hUniverse, SharedRuntimeConfigurationBuilder runtimeConfigBuilder, Boolean deoptimizeAll, SnippetReflectionProvider snippetReflection, ForkJoinPool threadPool) {
        super(debug, featureHandler, hUniverse, runtimeConfigBuilder, deoptimizeAll, snippetReflection, threadPool);
    }

    /**
     * Starts from the inherited configuration and only ever switches on full infopoints. The
     * filter tests the declaring class's Java name, so every method of a matching class is
     * affected at once, and source-level debug must be enabled as well.
     */
    @Override
    protected GraphBuilderConfiguration createHostedGraphBuilderConfiguration(HostedProviders providers, HostedMethod method) {
        var builderConfig = super.createHostedGraphBuilderConfiguration(providers, method);
        if (DebugOptions.getSourceLevelDebug() && DebugOptions.getSourceLevelDebugFilter().test(method.getDeclaringClass().toJavaName())) {
            // keep full infopoints for source-level debugging of the selected classes
            builderConfig = builderConfig.withFullInfopoints(true);
        }

        return builderConfig;
    }

    /**
     * Works on the graph already held in the method's compilation info, using the providers of the
     * backend chosen for that method. Profile application runs before instrumentation, so when
     * both options are on, instrumentation sees the graph after profiles were applied.
     * Deoptimization targets are never instrumented.
     */
    protected void afterParse(HostedMethod method) {
        HostedProviders providers = (HostedProviders) runtimeConfig.lookupBackend(method).getProviders();
        // The high-tier context gets no graph builder suite (null), only the providers and the
        // optimistic optimizations.
        HighTierContext context = new HighTierContext(providers, null, getOptimisticOpts());
        if (PGOFeature.Options.ProfilesUse.hasBeenSet()) {
            var pap = new ProfileApplyPhase(Collections.emptyList(), universe, null);
            pap.apply(method.compilationInfo.getGraph(), context);
        }
        if (ProfilingFeature.ProfilingOptions.ProfilesCollect.getValue() &&
                !CompilationInfoSupport.singleton().isDeoptTarget(method)) {
            instrumentGraph(method.compilationInfo.getGraph());
        }
    }

    @Override
    protected PhaseSuite<HighTierContext> afterParseCanonicalization() {
        var suite =  super.afterParseCanonicalization();
        // Phases are appended after the inherited ones, so object inlining runs on the already
        // canonicalized graph. The canonicalizer added next runs on its result, and string store
        // sinking, when enabled, comes last.
        suite.appendPhase(new ObjectInliningPhase(universe));
        suite.appendPhase(CanonicalizerPhase.create());
        if (DebugOptions.useStringInlining()) {
            suite.appendPhase(new StringStoreSinkPhase());
        }
        return suite;
    }

    /**
     * Only acts when both profile collection and path profiling are on. findPhase returns an
     * iterator just past the LoweringPhase entry, and previous() moves the cursor back before that
     * entry. The add call therefore places the path profiler immediately ahead of lowering in the
     * high tier.
     */
    @SuppressWarnings("unused")
    protected void modifyRegularSuites(Suites suites) {
       if (ProfilingFeature.ProfilingOptions.ProfilesCollect.getValue() && PgoPathOptions.Options.PGOPathProfile.getValue()) {
            final var highTierMutableSuite = suites.getHighTier();
            final var pi = PgoInstrumentationSupport.instance();
            ListIterator<BasePhase<? super HighTierContext>> position =
                    highTierMutableSuite.findPhase(LoweringPhase.class);
            position.previous();
            position.add(pi.getPathProfiler().createPhase(HostedOptionValues.singleton()));
        }
    }

    /**
     * Looks up the ProfilingNodeFactory registered as an image singleton and runs
     * ControlSplitIndexer over the graph, giving it the foreign calls of the runtime providers and
     * a fresh canonicalizer. The assertion checks the lookup only when assertions are enabled.
     */
    private void instrumentGraph(StructuredGraph graph) {
        var indexer = (ProfilingNodeFactory)ImageSingletons.lookup(ProfilingNodeFactory.class);
        assert indexer != null : "cannot find a valid instrumentation provider.";
        var phase = new ControlSplitIndexer(runtimeConfig.getProviders().getForeignCalls(),
                indexer, CanonicalizerPhase.create());
        phase.apply(graph, runtimeConfig.getProviders());
    }

    /*
     * Without profile collection or profile use, default the priority inlining
     * graph size limits unless they were set explicitly.
     */
    @Override
    protected OptionValues getCustomizedOptions(DebugContext debug) {
        var hostedOptions = super.getCustomizedOptions(debug);
        // Profile collection, or any explicit setting of ProfilesUse, returns the inherited
        // options unchanged.
        if (ProfilingFeature.ProfilingOptions.ProfilesCollect.getValue() || PGOFeature.Options.ProfilesUse.hasBeenSet()) {
            // if profiling or profile guided phases enabled
            return hostedOptions;
        }

        // Defaults go into a fresh map layered over hostedOptions, so only unset keys change. With
        // nothing set, TypicalGraphSize becomes 1200 and TypicalGraphSizeInvokeBonus becomes 40.
        // If TypicalGraphSize was set to 800, it stays 800 and only the bonus defaults to 40.
        var values = OptionValues.newOptionMap();
        if (!PriorityInlineOptions.HotCompilationOptions.TypicalGraphSize.hasBeenSet(hostedOptions)) {
            values.put(PriorityInlineOptions.HotCompilationOptions.TypicalGraphSize, 1200);
        }
        if (!PriorityInlineOptions.HotCompilationOptions.TypicalGraphSizeInvokeBonus.hasBeenSet(hostedOptions)) {
            values.put(PriorityInlineOptions.HotCompilationOptions.TypicalGraphSizeInvokeBonus, 40);
        }

        return new OptionValues(hostedOptions, values);
    }
}
