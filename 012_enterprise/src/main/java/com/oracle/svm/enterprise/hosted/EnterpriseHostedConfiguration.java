/*
 * Plugs enterprise subclasses into the hosted build's factory hooks, covering the host VM,
 * layered-image support, points-to analysis and compilation. Most hooks return their subclass
 * unconditionally, but the compile queue, the graph-strengthening step and monitor handling depend
 * on options and feature state read from singletons. The compile queue is the default one under
 * the economy compiler configuration; otherwise compile policies are built first and passed to
 * either a context-aware inlining queue or an EnterpriseCompileQueue. Monitor fields for
 * synchronized types can follow user-collected PGO monitor profiles instead of the superclass
 * logic.
 */
package com.oracle.svm.enterprise.hosted;

import com.oracle.graal.pointsto.BigBang;
import com.oracle.graal.pointsto.PointsToAnalysis;
import com.oracle.graal.pointsto.flow.MethodFlowsGraph;
import com.oracle.graal.pointsto.flow.MethodTypeFlowBuilder;
import com.oracle.graal.pointsto.meta.AnalysisType;
import com.oracle.graal.pointsto.meta.AnalysisUniverse;
import com.oracle.graal.pointsto.meta.PointsToAnalysisMethod;
import com.oracle.graal.pointsto.results.StrengthenGraphs;
import com.oracle.svm.core.MissingRegistrationSupport;
import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.core.graal.meta.RuntimeConfiguration;
import com.oracle.svm.core.option.HostedOptionValues;
import com.oracle.svm.enterprise.core.EnterpriseCompilationMetaAccessExtensionProvider;
import com.oracle.svm.enterprise.hosted.analysis.EnterpriseAnalysisMetaAccessExtensionProvider;
import com.oracle.svm.enterprise.hosted.analysis.flow.EnterpriseMethodTypeFlowBuilder;
import com.oracle.svm.enterprise.hosted.cai.CAICompileQueue;
import com.oracle.svm.enterprise.hosted.cai.CAIOptions;
import com.oracle.svm.enterprise.hosted.code.EnterpriseCompileQueue;
import com.oracle.svm.enterprise.hosted.fuzzingcoverage.FuzzingCoverageFeature;
import com.oracle.svm.enterprise.hosted.fuzzingcoverage.policies.FuzzingCoverageCompilePolicy;
import com.oracle.svm.enterprise.hosted.imagelayer.EnterpriseImageLayerLoader;
import com.oracle.svm.enterprise.hosted.imagelayer.EnterpriseImageLayerSnapshotUtil;
import com.oracle.svm.enterprise.hosted.imagelayer.EnterpriseImageLayerWriter;
import com.oracle.svm.enterprise.hosted.ml.features.provider.ProfileInferenceFeature;
import com.oracle.svm.enterprise.hosted.ml.policies.MLCallGraphFeaturesLabelingPolicy;
import com.oracle.svm.enterprise.hosted.ml.policies.MLGraphFeaturesExtractionPolicy;
import com.oracle.svm.enterprise.hosted.ml.policies.MLGraphFeaturesLabelingPolicy;
import com.oracle.svm.enterprise.hosted.ml.policies.MLProfileInferencePolicy;
import com.oracle.svm.enterprise.hosted.pgo.PGOProfileAssigner;
import com.oracle.svm.enterprise.hosted.pgo.features.PGOFeature;
import com.oracle.svm.enterprise.hosted.pgo.policies.PGOCompilePolicy;
import com.oracle.svm.enterprise.hosted.pgo.profiles.PGOProfilesLookup;
import com.oracle.svm.enterprise.hosted.profilingframework.ProfilingInstrumentation.InstrumentationCompilePolicy;
import com.oracle.svm.enterprise.hosted.profilingframework.ProfilingInstrumentation.ProfilingOptions;
import com.oracle.svm.hosted.FeatureHandler;
import com.oracle.svm.hosted.HostedConfiguration;
import com.oracle.svm.hosted.ImageClassLoader;
import com.oracle.svm.hosted.SVMHost;
import com.oracle.svm.hosted.analysis.Inflation;
import com.oracle.svm.hosted.classinitialization.ClassInitializationSupport;
import com.oracle.svm.hosted.code.CompileQueue;
import com.oracle.svm.hosted.imagelayer.HostedImageLayerBuildingSupport;
import com.oracle.svm.hosted.imagelayer.SVMImageLayerLoader;
import com.oracle.svm.hosted.imagelayer.SVMImageLayerSnapshotUtil;
import com.oracle.svm.hosted.imagelayer.SVMImageLayerWriter;
import com.oracle.svm.hosted.meta.HostedUniverse;
import com.oracle.svm.hosted.substitute.AnnotationSubstitutionProcessor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import jdk.graal.compiler.core.common.spi.MetaAccessExtensionProvider;
import jdk.graal.compiler.debug.DebugContext;
import jdk.graal.compiler.options.OptionValues;
import jdk.vm.ci.meta.MetaAccessProvider;

public class EnterpriseHostedConfiguration extends HostedConfiguration {
    public EnterpriseHostedConfiguration() {
    }

    @Override
    public SVMHost createHostVM(OptionValues options, ImageClassLoader loader, ClassInitializationSupport classInitializationSupport,
                    AnnotationSubstitutionProcessor annotationSubstitutionProcessor, MissingRegistrationSupport missingRegistrationSupport) {
        // Every build gets the enterprise host VM, with the same arguments the hook receives.
        return new EnterpriseHost(options, loader, classInitializationSupport, annotationSubstitutionProcessor, missingRegistrationSupport);
    }

    @Override
    public SVMImageLayerWriter createSVMImageLayerWriter(SVMImageLayerSnapshotUtil snapshotUtil, boolean isImageLayerEnabled, boolean layerCreate) {
        return new EnterpriseImageLayerWriter(snapshotUtil, isImageLayerEnabled, layerCreate);
    }

    @Override
    public SVMImageLayerLoader createSVMImageLayerLoader(SVMImageLayerSnapshotUtil snapshotUtil, HostedImageLayerBuildingSupport buildingSupport, boolean layerCreate) {
        // Besides the building support itself, the loader gets the snapshot and graphs channel
        // taken from it.
        return new EnterpriseImageLayerLoader(snapshotUtil, buildingSupport, buildingSupport.getSnapshot(), buildingSupport.getGraphsChannel(), layerCreate);
    }

    @Override
    public SVMImageLayerSnapshotUtil createSVMImageLayerSnapshotUtil(ImageClassLoader loader) {
        return new EnterpriseImageLayerSnapshotUtil(loader);
    }

    @Override
    public CompileQueue createCompileQueue(DebugContext debug, FeatureHandler featureHandler, HostedUniverse hUniverse, RuntimeConfiguration runtimeConfiguration, boolean deoptimizeAll) {
        // This returns before createCompilePolicies runs, so no compile policy is created in
        // economy mode.
        if (SubstrateOptions.useEconomyCompilerConfig()) {
            // the economy config uses the default compile queue
            return super.createCompileQueue(debug, featureHandler, hUniverse, runtimeConfiguration, deoptimizeAll);
        }
        /*
         * Create compile policies
         */
        List<CompileQueue.Policy> compilePolicies = createCompilePolicies(hUniverse);

        // Context-aware inlining also needs a profile source, PGO or call-count profile inference.
        // Its last argument is true for user-collected PGO or inference, and false when PGO is on
        // but not user-collected; for example option on, non-user-collected PGO, no inference
        // gives a CAICompileQueue with false.
        if (CAIOptions.ContextAwareInlining.getValue(HostedOptionValues.singleton()) && (PGOFeature.isPGOEnabled() || ProfileInferenceFeature.shouldRunCallCountProfileInference())) {
            return new CAICompileQueue(debug, featureHandler, hUniverse, runtimeConfiguration, deoptimizeAll, PGOProfilesLookup.singleton(), compilePolicies,
                            PGOFeature.isUserCollectedPGOEnabled() || ProfileInferenceFeature.shouldRunCallCountProfileInference());
        }

        // Used whenever the condition above is false, including the case where context-aware
        // inlining is on but no profile source exists.
        return new EnterpriseCompileQueue(debug, featureHandler, hUniverse, runtimeConfiguration, deoptimizeAll, compilePolicies);
    }

    /**
     * Creates the compile policies enabled by the current options, in a fixed order.
     *
     * @param hUniverse the current hosted universe
     * @return unmodifiable list of compile policies
     */
    private static List<CompileQueue.Policy> createCompilePolicies(HostedUniverse hUniverse) {

        // Policies are appended in the order tested below; the two labeling policies also require
        // PGO. Example: PGO and profiling on, all else off, gives [PGOCompilePolicy,
        // InstrumentationCompilePolicy].
        List<CompileQueue.Policy> compilePolicies = new ArrayList<>();

        if (ProfileInferenceFeature.shouldRunMLGraphFeaturesExtraction()) {
            compilePolicies.add(new MLGraphFeaturesExtractionPolicy(hUniverse));
        }

        if (ProfileInferenceFeature.shouldLabelMLGraphFeatures() && PGOFeature.isPGOEnabled()) {
            compilePolicies.add(new MLGraphFeaturesLabelingPolicy(hUniverse));
        }

        if (ProfileInferenceFeature.shouldLabelMLCallGraphFeatures() && PGOFeature.isPGOEnabled()) {
            compilePolicies.add(new MLCallGraphFeaturesLabelingPolicy(hUniverse));
        }

        if (PGOFeature.isPGOEnabled()) {
            compilePolicies.add(new PGOCompilePolicy(hUniverse));
        }

        if (ProfilingOptions.ProfilingEnabled.getValue()) {
            compilePolicies.add(new InstrumentationCompilePolicy(hUniverse));
        }

        if (FuzzingCoverageFeature.isFuzzingEnabled()) {
            compilePolicies.add(new FuzzingCoverageCompilePolicy(hUniverse));
        }

        if (ProfileInferenceFeature.shouldRunMLProfileInference()) {
            compilePolicies.add(new MLProfileInferencePolicy(hUniverse));
        }

        // Callers get a read-only view; with every option off it is an empty list, not null.
        return Collections.unmodifiableList(compilePolicies);
    }

    @Override
    public MethodTypeFlowBuilder createMethodTypeFlowBuilder(PointsToAnalysis bb, PointsToAnalysisMethod method, MethodFlowsGraph flowsGraph,
                    MethodFlowsGraph.GraphKind graphKind) {
        // Every method and graph kind gets the enterprise type-flow builder, with no option check.
        return new EnterpriseMethodTypeFlowBuilder(bb, method, flowsGraph, graphKind);
    }

    @Override
    public MetaAccessExtensionProvider createAnalysisMetaAccessExtensionProvider(AnalysisUniverse aUniverse) {
        // Analysis and compilation each get their own enterprise meta-access extension provider:
        // this one is built from the analysis universe, the next from the meta-access provider.
        return new EnterpriseAnalysisMetaAccessExtensionProvider(aUniverse);
    }

    @Override
    public MetaAccessExtensionProvider createCompilationMetaAccessExtensionProvider(MetaAccessProvider meta) {
        return new EnterpriseCompilationMetaAccessExtensionProvider(meta);
    }

    @Override
    public StrengthenGraphs createStrengthenGraphs(Inflation bb, HostedUniverse hUniverse) {
        // PGO builds get PGOProfileAssigner as the strengthening step; all others get
        // HostedProfileAssigner.
        if (PGOFeature.isPGOEnabled()) {
            return new PGOProfileAssigner(bb, hUniverse);
        }
        return new HostedProfileAssigner(bb, hUniverse);
    }

    @Override
    public void processedSynchronizedTypes(BigBang bb, HostedUniverse universe, Set<AnalysisType> synchronizedTypes) {
        // Only user-collected PGO can replace the default handling; if its monitor profiles are
        // absent, the superclass logic runs exactly as it does without PGO.
        if (PGOFeature.isUserCollectedPGOEnabled()) {
            Optional<Map<AnalysisType, Long>> profiles = PGOProfilesLookup.singleton().getMonitorProfiles();
            profiles.ifPresentOrElse(
                            p -> {
                                p.forEach((t, l) -> {
                                    // Only types present in the profile map are visited, and the
                                    // superclass method is not called in this branch. Lock counts
                                    // 1, 2 and 5 pass for the last two only, since the threshold
                                    // is MIN_LOCK_COUNT.
                                    if (l >= MIN_LOCK_COUNT) {
                                        maybeSetMonitorField(universe, synchronizedTypes, t);
                                    }
                                });
                            },
                            () -> {
                                super.processedSynchronizedTypes(bb, universe, synchronizedTypes);
                            });
        } else {
            super.processedSynchronizedTypes(bb, universe, synchronizedTypes);
        }
    }

    /**
     * Lowest profiled lock count that lets a type reach maybeSetMonitorField; one recorded lock is
     * below it.
     */
    private static final int MIN_LOCK_COUNT = 2;
}
