/*
 * Extends the hosted compile queue with hooks that are driven by options. When profile collection
 * is on, the parsed graphs of methods that are not deoptimization targets get branch
 * instrumentation. If path profiling is also enabled, a path-profile phase is placed ahead of
 * lowering in the high tier. The remaining overrides add full infopoints for source-level
 * debugging, an optional string-inlining phase, and default inlining graph sizes for builds that
 * neither collect nor use profiles.
 */
package com.oracle.svm.enterprise.hosted.code;

import com.oracle.graal.enterprise.instrumentation.BranchSplitIndex;
import com.oracle.graal.phases.preciseinline.priorityinline.PriorityInlineOptions;
import com.oracle.graal.pointsto.meta.HostedProviders;
import com.oracle.svm.core.option.HostedOptionValues;
import com.oracle.svm.enterprise.profiling.instrumentation.pathprofile.PathProfileOptions;
import com.oracle.svm.enterprise.profiling.instrumentation.ProfilingSupport;
import com.oracle.svm.enterprise.core.DebugOptions;
import com.oracle.svm.enterprise.hosted.aotprofiling.AotProfilingOptions;
import com.oracle.svm.enterprise.hosted.aotprofiling.InstrumentationProvider;
import com.oracle.svm.enterprise.hosted.stringinlining.StringInliningPhase;
import com.oracle.svm.enterprise.hosted.pgo.PGOFeature;
import com.oracle.svm.hosted.FeatureHandler;
import com.oracle.svm.hosted.code.CompilationInfoSupport;
import com.oracle.svm.hosted.code.CompileQueue;
import com.oracle.svm.hosted.code.SharedRuntimeConfigurationBuilder;
import com.oracle.svm.hosted.meta.HostedMethod;
import com.oracle.svm.hosted.meta.HostedUniverse;

import java.util.ListIterator;
import java.util.concurrent.ForkJoinPool;

import org.graalvm.collections.EconomicMap;
import jdk.graal.compiler.api.replacements.SnippetReflectionProvider;
import jdk.graal.compiler.debug.DebugContext;
import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderConfiguration;
import jdk.graal.compiler.options.OptionKey;
import jdk.graal.compiler.options.OptionValues;
import jdk.graal.compiler.phases.BasePhase;
import jdk.graal.compiler.phases.PhaseSuite;
import jdk.graal.compiler.phases.common.CanonicalizerPhase;
import jdk.graal.compiler.phases.common.LoweringPhase;
import jdk.graal.compiler.phases.tiers.HighTierContext;
import jdk.graal.compiler.phases.tiers.Suites;
import org.graalvm.nativeimage.ImageSingletons;

/**
 * The CompileQueue that does the work of Profiling.
 * - adds instrumentation to each parsed graph when profiles are collected
 * - extends the regular phase suites with profiling phases
 */
public class ProfilingCompileQueue extends CompileQueue {

    /**
     * Passes every argument unchanged to the base queue; this subclass declares no fields of its
     * own.
     */
    public ProfilingCompileQueue(DebugContext debug, FeatureHandler featureHandler, HostedUniverse universe, SharedRuntimeConfigurationBuilder runtimeConfigBuilder, Boolean deoptimizeAll, SnippetReflectionProvider snippetReflection, ForkJoinPool executor) {
        super(debug, featureHandler, universe, runtimeConfigBuilder, deoptimizeAll, snippetReflection, executor);
    }

    @Override
    protected GraphBuilderConfiguration createHostedGraphBuilderConfiguration(HostedProviders providers, HostedMethod method) {
        GraphBuilderConfiguration gbConf = super.createHostedGraphBuilderConfiguration(providers, method);

        // Source level debugging of classes accepted by the filter needs full infopoints.
        if (DebugOptions.getSourceLevelDebug() &&
            DebugOptions.getSourceLevelDebugFilter().test(method.getDeclaringClass().toJavaName())) {
            // The returned configuration replaces gbConf, so methods of classes the filter
            // rejects, or any method when source-level debugging is off, keep the base settings.
            gbConf = gbConf.withFullInfopoints(true);
        }

        return gbConf;
    }

    /**
     * Instruments only when profiles are being collected, and skips deoptimization targets so that
     * their graphs stay uninstrumented; the graph comes from the method's compilation info.
     */
    protected void afterParse(HostedMethod method) {
        if (AotProfilingOptions.Options.ProfilesCollect.getValue() &&
            !CompilationInfoSupport.singleton().isDeoptTarget(method)) {
            instrumentGraph(method.compilationInfo.getGraph());
        }
    }

    @Override
    protected PhaseSuite<HighTierContext> afterParseCanonicalization() {
        PhaseSuite<HighTierContext> phases = super.afterParseCanonicalization();

        if (DebugOptions.useStringInlining()) {
            // Appended at the end, so string inlining runs after every phase the base after-parse
            // canonicalization suite already holds.
            phases.appendPhase(new StringInliningPhase());
        }

        return phases;
    }

    protected void modifyRegularSuites(Suites regularSuites) {
        // Both options are required: collecting profiles without PGOPathProfile leaves the suites
        // untouched, and PGOPathProfile without ProfilesCollect does too.
        final boolean hasPathProfile = AotProfilingOptions.Options.ProfilesCollect.getValue()
            && PathProfileOptions.Options.PGOPathProfile.getValue();

        if (hasPathProfile) {

            final PhaseSuite<HighTierContext> highTier = regularSuites.getHighTier();
            final ProfilingSupport ps = ProfilingSupport.instance();

            // Insert the path profiling phase right before lowering.
            final ListIterator<BasePhase<? super HighTierContext>> lowering = highTier.findPhase(LoweringPhase.class);
            // Stepping back over the found lowering phase moves the cursor in front of it, so the
            // ListIterator add below inserts ahead of lowering rather than after it.
            lowering.previous();

            // The phase is built from the hosted option values, not from the per-compilation
            // options produced by getCustomizedOptions.
            lowering.add(ps.pathProfilePhase().create(HostedOptionValues.singleton()));
        }
    }

    /**
     * Rewrites the graph in place with BranchSplitIndex, using the registered
     * InstrumentationProvider, the inherited runtime configuration's foreign calls and providers,
     * and a new canonicalizer for simplification.
     */
    private void instrumentGraph(StructuredGraph graph) {
        final InstrumentationProvider instrumentation = ImageSingletons.lookup(InstrumentationProvider.class);
        assert instrumentation != null : "cannot find a valid instrumentation provider.";

        final CanonicalizerPhase simplifyPhase = CanonicalizerPhase.create();
        new BranchSplitIndex(runtimeConfig.getProviders().getForeignCalls(), instrumentation, simplifyPhase).apply(graph, runtimeConfig.getProviders());
    }

    /**
     * Leaves the options unchanged in any profile-guided build; otherwise it supplies defaults for
     * the two priority-inlining graph-size options.
     */
    @Override
    protected OptionValues getCustomizedOptions(DebugContext debug) {
        final OptionValues opts = super.getCustomizedOptions(debug);

        // ProfilesCollect is tested by its value, but ProfilesUse only by whether it was set, so
        // setting ProfilesUse explicitly to any value also keeps the base options.
        if (AotProfilingOptions.Options.ProfilesCollect.getValue()
            || PGOFeature.Options.ProfilesUse.hasBeenSet()) {
            return opts;
        }

        final EconomicMap<OptionKey<?>, Object> newOptions = OptionValues.newOptionMap();

        // A default is added only when its key was not already set in opts, so user settings win.
        // For example, with TypicalGraphSize set to 2000, only the invoke bonus of 40 is added.
        if (!PriorityInlineOptions.Options.TypicalGraphSize.hasBeenSet(opts)) {
            newOptions.put(PriorityInlineOptions.Options.TypicalGraphSize, 1200);
        }
        if (!PriorityInlineOptions.Options.TypicalGraphSizeInvokeBonus.hasBeenSet(opts)) {
            newOptions.put(PriorityInlineOptions.Options.TypicalGraphSizeInvokeBonus, 40);
        }

        // Layers the new entries over opts; if both keys were already set, the map is empty and
        // the result holds the same values as opts.
        return new OptionValues(opts, newOptions);
    }
}
