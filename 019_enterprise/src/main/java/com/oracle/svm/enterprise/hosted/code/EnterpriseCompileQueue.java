/*
 * Extends the hosted compile queue with extra graph processing at several of its hooks. When a
 * graph is built, full infopoints are requested for classes that pass the source-level debug
 * filter, and transplanting prepares object-inlining state before the inherited escape-analysis
 * copy. Just before encoding, each method runs in order: ML feature extraction, labeling, PGO
 * profile application, profiling instrumentation and ML profile inference. The regular suites get
 * a replacement safepoint phase plus optional path-profiling and caller-callee phases ahead of
 * lowering, and inlining options receive defaults when neither profiling nor PGO is on. The
 * excluded-method set built in the constructor exists only when profiling is enabled, and
 * beforeEncode reads it only under that same option.
 */
package com.oracle.svm.enterprise.hosted.code;

import com.oracle.graal.phases.preciseinline.priorityinline.PriorityInliningPhase;
import com.oracle.graal.pointsto.meta.HostedProviders;
import com.oracle.svm.common.meta.MultiMethod;
import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.core.graal.meta.RuntimeConfiguration;
import com.oracle.svm.core.graal.phases.SubstrateSafepointInsertionPhase;
import com.oracle.svm.core.option.HostedOptionValues;
import com.oracle.svm.core.snippets.SnippetRuntime;
import com.oracle.svm.core.util.VMError;
import com.oracle.svm.enterprise.core.hybrid.HybridConfig;
import com.oracle.svm.enterprise.hosted.code.layout.CalculateCallerCalleeCountPhase;
import com.oracle.svm.enterprise.hosted.code.layout.CallerCalleeCounts;
import com.oracle.svm.enterprise.hosted.code.layout.CodeLayoutFeature;
import com.oracle.svm.enterprise.hosted.hybrid.OrderStringStorePhase;
import com.oracle.svm.enterprise.hosted.ml.features.labelers.GraphFeatureLabeler;
import com.oracle.svm.enterprise.hosted.ml.features.provider.MLFeatureOptions;
import com.oracle.svm.enterprise.hosted.ml.features.provider.MLGraphFeatures;
import com.oracle.svm.enterprise.hosted.ml.phases.ExtractControlSplitFeaturesPhase;
import com.oracle.svm.enterprise.hosted.ml.phases.GuardControlSplitProfileInferencePhase;
import com.oracle.svm.enterprise.hosted.ml.phases.InferControlSplitProfilesPhase;
import com.oracle.svm.enterprise.hosted.objectinlining.ObjectInliningPhase;
import com.oracle.svm.enterprise.hosted.pgo.features.PGOFeature;
import com.oracle.svm.enterprise.hosted.pgo.phases.PGOApplyProfilesPhase;
import com.oracle.svm.enterprise.hosted.pgo.profiles.PGOProfileUtils;
import com.oracle.svm.enterprise.hosted.pgo.profiles.PGOProfilesLookup;
import com.oracle.svm.enterprise.hosted.phases.SubstrateEnterpriseSafepointInsertionPhase;
import com.oracle.svm.enterprise.hosted.profiling.features.ProfilingFeatureOptions;
import com.oracle.svm.enterprise.hosted.profiling.phases.ProfilingInstrumentationPhase;
import com.oracle.svm.enterprise.profiling.ProfileNodeFactory;
import com.oracle.svm.enterprise.profiling.path.ProfilingPathProfilePhase;
import com.oracle.svm.enterprise.profiling.profiles.ProfilingInstrumentationProfile;
import com.oracle.svm.hosted.FeatureHandler;
import com.oracle.svm.hosted.code.AnalysisToHostedGraphTransplanter;
import com.oracle.svm.hosted.code.CompileQueue;
import com.oracle.svm.hosted.meta.HostedMethod;
import com.oracle.svm.hosted.meta.HostedUniverse;

import java.util.Collections;
import java.util.HashSet;
import java.util.ListIterator;
import java.util.Set;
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
import jdk.graal.compiler.phases.util.Providers;
import org.graalvm.nativeimage.ImageSingletons;

public class EnterpriseCompileQueue extends CompileQueue {

    /**
     * Hosted methods whose graphs are never instrumented, one per profiling foreign call
     * descriptor. It is null unless profiling is enabled, so any new reader must check the same
     * option before dereferencing it.
     */
    private final Set<HostedMethod> instrumentationExcludedMethods;
    /**
     * Profile source shared by the feature labeler and PGOApplyProfilesPhase.
     */
    private final PGOProfilesLookup pgoLookup;

    public EnterpriseCompileQueue(DebugContext debug, FeatureHandler featureHandler, HostedUniverse hUniverse, RuntimeConfiguration runtimeConfiguration, Boolean deoptimizeAll,
                    SnippetReflectionProvider snippetReflectionProvider, ForkJoinPool executor, PGOProfilesLookup profilesLookup) {
        super(debug, featureHandler, hUniverse, runtimeConfiguration, deoptimizeAll, snippetReflectionProvider, executor);
        this.pgoLookup = profilesLookup;
        if (ProfilingFeatureOptions.ProfilingOptions.ProfilingEnabled.getValue()) {
            // Each descriptor is resolved through the analysis meta access and mapped into the
            // hosted universe; descriptors that resolve to the same method collapse into one
            // entry.
            Set<HostedMethod> set = new HashSet<>(ProfileNodeFactory.FOREIGN_CALLS.length);
            for (SnippetRuntime.SubstrateForeignCallDescriptor descriptor : ProfileNodeFactory.FOREIGN_CALLS) {
                set.add(hUniverse.lookup(descriptor.findMethod(hUniverse.getBigBang().getMetaAccess())));
            }
            instrumentationExcludedMethods = Collections.unmodifiableSet(set);
        } else {
            instrumentationExcludedMethods = null;
        }
    }

    @Override
    protected GraphBuilderConfiguration createHostedGraphBuilderConfiguration(HostedProviders providers, HostedMethod method) {
        GraphBuilderConfiguration result = super.createHostedGraphBuilderConfiguration(providers, method);
        // Both conditions must hold: source-level debug is on and the declaring class's Java name
        // passes the filter. Every other method keeps the configuration from the base class
        // unchanged.
        if (SubstrateOptions.getSourceLevelDebug() && SubstrateOptions.getSourceLevelDebugFilter().test(method.getDeclaringClass().toJavaName())) {
            result = result.withFullInfopoints(true);
        }
        return result;
    }


    @Override
    protected AnalysisToHostedGraphTransplanter createGraphTransplanter() {
        // Swaps in the subclass below so that object-inlining preparation happens during every
        // graph transplant.
        return new EscapeStateTransplanter(universe, this);
    }

    /**
     * Transplanter that adds one object-inlining step before the inherited escape-analysis state
     * copy.
     */
    private static final class EscapeStateTransplanter extends AnalysisToHostedGraphTransplanter {

        private EscapeStateTransplanter(HostedUniverse universe, CompileQueue compileQueue) {
            super(universe, compileQueue);
        }


        @Override
        protected void transplantEscapeAnalysisState(StructuredGraph target) {
            // Runs on the target graph first, so the inherited transplant below sees the graph as
            // prepared by ObjectInliningPhase.
            ObjectInliningPhase.prepareForTransplant(target);
            super.transplantEscapeAnalysisState(target);
        }
    }

    @Override
    protected void beforeEncode(HostedMethod method, StructuredGraph graph) {
        super.beforeEncode(method, graph);
        // The backend providers are cast to HostedProviders; a backend supplying another Providers
        // type fails here with a ClassCastException.
        Providers runtimeProviders = runtimeConfig.lookupBackend(method).getProviders();
        /* An optimistic HighTierContext is used for PGOApplyProfilesPhase and alike. */
        HostedProviders hostedProviders = (HostedProviders) runtimeProviders;
        // No graph builder suite is supplied to this context, and it carries the optimistic
        // optimizations from CompileQueue.
        HighTierContext optimisticContext = new HighTierContext(hostedProviders, null, CompileQueue.getOptimisticOpts());

        // The graph id, as a string, is the key for this graph in the shared MLGraphFeatures
        // store; labeling uses it, and inference removes the entry under it at the end.
        String graphNumericId = Long.toString(graph.graphId());
        MLGraphFeatures graphFeatures = null;
        // Extraction fills graphFeatures. Labeling and inference below need it and fail the build
        // through VMError.guarantee if extraction is disabled.
        if (MLFeatureOptions.isFeatureExtractionEnabled()) {
            assert ImageSingletons.contains(MLGraphFeatures.class);
            graphFeatures = ImageSingletons.lookup(MLGraphFeatures.class);
            ExtractControlSplitFeaturesPhase controlSplitFeaturesPhase = new ExtractControlSplitFeaturesPhase(graphFeatures);
            controlSplitFeaturesPhase.apply(graph, optimisticContext);
        }
        // Labeling also needs PGO, because it reads profiles through pgoLookup; it receives an
        // empty list as its third argument.
        if (MLFeatureOptions.isFeatureLabelingEnabled() && PGOFeature.isPGOEnabled()) {
            VMError.guarantee(graphFeatures != null, "To label the graph ML features, they must be extracted.");
            new GraphFeatureLabeler(graph, pgoLookup, Collections.emptyList(), universe).label(graphNumericId, graphFeatures);
        }

        if (PGOFeature.isPGOEnabled()) {
            // Because this follows extraction, features are taken from the graph before PGO
            // profiles are applied to it.
            new PGOApplyProfilesPhase(universe, pgoLookup).apply(graph, optimisticContext);
        }

        // Deopt target variants and the excluded foreign-call methods are skipped; the declaring
        // class name must then also pass the instrumentation metadata filter.
        if (ProfilingFeatureOptions.ProfilingOptions.ProfilingEnabled.getValue() && !MultiMethod.isDeoptTarget(method) && !instrumentationExcludedMethods.contains(method)) {
            if (ProfilingInstrumentationProfile.metadataBuilder().shouldInstrument(method.getDeclaringClass().toJavaName())) {
                applyProfilingInstrumentation(graph);
            }
        }

        // When inference is enabled but applying inferred profiles is not, no phase runs; the
        // graph's feature entry is still removed.
        if (MLFeatureOptions.isProfileInferenceEnabled()) {
            VMError.guarantee(graphFeatures != null, "To run the ML profile inference, profile inference features must be extracted.");
            if (MLFeatureOptions.isInferredProfileApplicationEnabled()) {
                InferControlSplitProfilesPhase profileInferencePhase = new InferControlSplitProfilesPhase(graphFeatures, MLFeatureOptions.MLProfileOptions.ClampMLInferredProfiles.getValue());
                profileInferencePhase.apply(graph, optimisticContext);
                if (MLFeatureOptions.MLProfileOptions.MLProfileInferenceGuards.getValue()) {
                    // The guard phase runs only after inferred profiles were applied, using three
                    // thresholds read from options: minimum loop probability, maximum conditional
                    // exit probability and minimum estimated assembly.
                    GuardControlSplitProfileInferencePhase profileGuardPhase = new GuardControlSplitProfileInferencePhase(graphFeatures,
                                    MLFeatureOptions.MLProfileOptions.GuardMinLoopProbability.getValue(),
                                    MLFeatureOptions.MLProfileOptions.GuardMaxCondExitProbability.getValue(),
                                    MLFeatureOptions.MLProfileOptions.GuardMinCondEstimatedAssembly.getValue());
                    profileGuardPhase.apply(graph, optimisticContext);
                }
            }
            // Frees this graph's features from the shared store. When inference is disabled, this
            // method never removes the entry.
            graphFeatures.removeGraph(graphNumericId);
        }
    }

    @Override
    protected PhaseSuite<HighTierContext> afterParseCanonicalization() {
        PhaseSuite<HighTierContext> phaseSuite = super.afterParseCanonicalization();
        // Each prepend puts the phase at the front, so the final order is ObjectInliningPhase,
        // then this canonicalizer, then the base phases, with OrderStringStorePhase last when
        // string inlining is on.
        phaseSuite.prependPhase(CanonicalizerPhase.create());
        phaseSuite.prependPhase(new ObjectInliningPhase(universe));
        if (HybridConfig.useStringInlining()) {
            phaseSuite.appendPhase(new OrderStringStorePhase());
        }
        return phaseSuite;
    }

    @Override
    protected void modifyRegularSuites(Suites suites) {
        // Replaces the safepoint insertion phase in place through the iterator's set, so the mid
        // tier keeps its phase order.
        suites.getMidTier().findPhase(SubstrateSafepointInsertionPhase.class).set(new SubstrateEnterpriseSafepointInsertionPhase());
        if (ProfilingFeatureOptions.ProfilingOptions.ProfilingEnabled.getValue() && ProfilingPathProfilePhase.ProfilingOptions.ProfilingEnablePathProfiling.getValue()) {
            ListIterator<BasePhase<? super HighTierContext>> phases = suites.getHighTier().findPhase(LoweringPhase.class);
            // Stepping back over LoweringPhase positions the cursor so that add inserts just
            // before lowering. When both blocks run, the result is path profiling, then
            // caller-callee counting, then lowering.
            phases.previous();
            phases.add(ProfilingInstrumentationProfile.instance().data().pathProfilingInstrumentation().createPhase(HostedOptionValues.singleton()));
        }
        if (CodeLayoutFeature.isLayoutEnabled()) { // Add caller-callee analysis phase.
            ListIterator<BasePhase<? super HighTierContext>> phases = suites.getHighTier().findPhase(LoweringPhase.class);
            phases.previous();
            // Uses the global profiles lookup rather than pgoLookup and the CallerCalleeCounts
            // image singleton as the shared output.
            phases.add(new CalculateCallerCalleeCountPhase(PGOProfileUtils.getProfilesLookup(), ImageSingletons.lookup(CallerCalleeCounts.class)));
        }
    }

    private void applyProfilingInstrumentation(StructuredGraph graph) {
        // The instrumentation phase carries its own canonicalizer and runs with the runtime
        // configuration's providers, not the optimistic context.
        ProfilingInstrumentationPhase phase = new ProfilingInstrumentationPhase(CanonicalizerPhase.create());
        phase.apply(graph, runtimeConfig.getProviders());
    }

    @Override
    protected OptionValues getCustomizedOptions(HostedMethod method, DebugContext debug) {
        OptionValues original = super.getCustomizedOptions(method, debug);
        OptionValues modified;
        EconomicMap<OptionKey<?>, Object> overrides = OptionValues.newOptionMap();

        // Defaults apply only when neither profiling nor PGO is enabled, and each one only if the
        // option was not already set, so explicit user values win. With no overrides, the returned
        // values match the original.
        if (!ProfilingFeatureOptions.ProfilingOptions.ProfilingEnabled.getValue() && !PGOFeature.isPGOEnabled()) {
            if (!PriorityInliningPhase.b.wC.hasBeenSet(original)) {
                overrides.put(PriorityInliningPhase.b.wC, 1200);
            }
            if (!PriorityInliningPhase.b.wD.hasBeenSet(original)) {
                overrides.put(PriorityInliningPhase.b.wD, 40);
            }
        }

        modified = new OptionValues(original, overrides);
        return modified;
    }

}
