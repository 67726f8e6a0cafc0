/*
 * Customizes the hosted side of an image build. It replaces the host VM, the layered-image writer,
 * loader and snapshot helpers, the type-flow builder, the meta-access extensions and graph
 * strengthening with enterprise versions. Option checks choose the compile queue and the ordered
 * list of compilation policies it receives. It also decides which synchronized types get a monitor
 * field when a user-collected PGO monitor profile exists.
 */
package com.oracle.svm.enterprise.hosted;

import com.oracle.graal.pointsto.BigBang;
import com.oracle.graal.pointsto.PointsToAnalysis;
import com.oracle.graal.pointsto.flow.MethodFlowsGraph;
import com.oracle.graal.pointsto.flow.MethodTypeFlowBuilder;
import com.oracle.graal.pointsto.heap.ImageLayerWriter;
import com.oracle.graal.pointsto.meta.AnalysisType;
import com.oracle.graal.pointsto.meta.AnalysisUniverse;
import com.oracle.graal.pointsto.meta.PointsToAnalysisMethod;
import com.oracle.graal.pointsto.results.StrengthenGraphs;
import com.oracle.svm.core.MissingRegistrationSupport;
import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.core.graal.meta.RuntimeConfiguration;
import com.oracle.svm.core.option.HostedOptionValues;
import com.oracle.svm.enterprise.core.StringAwareMetaAccessProvider;
import com.oracle.svm.enterprise.hosted.analysis.StringInliningMetaAccess;
import com.oracle.svm.enterprise.hosted.analysis.flow.CopyOfTypeFlowBuilder;
import com.oracle.svm.enterprise.hosted.cai.CAICompileQueue;
import com.oracle.svm.enterprise.hosted.cai.CAIOptions;
import com.oracle.svm.enterprise.hosted.code.EnterpriseCompileQueue;
import com.oracle.svm.enterprise.hosted.layeredimage.OutlinedSbLoaderHelper;
import com.oracle.svm.enterprise.hosted.layeredimage.OutlinedSbWriterHelper;
import com.oracle.svm.enterprise.hosted.layeredimage.ScanFilteringSnapshotUtil;
import com.oracle.svm.enterprise.hosted.ml.features.provider.MLProfileInferenceFeature;
import com.oracle.svm.enterprise.hosted.ml.policies.FeatureExtractionPolicy;
import com.oracle.svm.enterprise.hosted.ml.policies.GraphLabelingPolicy;
import com.oracle.svm.enterprise.hosted.ml.policies.ProfileInferencePolicy;
import com.oracle.svm.enterprise.hosted.pgo.ProfileStrengthenGraphs;
import com.oracle.svm.enterprise.hosted.pgo.features.PGOFeature;
import com.oracle.svm.enterprise.hosted.pgo.policies.PGOCompilationPolicy;
import com.oracle.svm.enterprise.hosted.pgo.profiles.PGOProfileStore;
import com.oracle.svm.enterprise.hosted.profiling.features.ProfilingFeature;
import com.oracle.svm.enterprise.hosted.profiling.policies.InstrumentationPolicy;
import com.oracle.svm.enterprise.hosted.profilingframework.d.ProfilingCompilePolicy;
import com.oracle.svm.hosted.FeatureHandler;
import com.oracle.svm.hosted.HostedConfiguration;
import com.oracle.svm.hosted.ImageClassLoader;
import com.oracle.svm.hosted.SVMHost;
import com.oracle.svm.hosted.analysis.Inflation;
import com.oracle.svm.hosted.classinitialization.ClassInitializationSupport;
import com.oracle.svm.hosted.code.CompileQueue;
import com.oracle.svm.hosted.heap.SVMImageLayerLoaderHelper;
import com.oracle.svm.hosted.heap.SVMImageLayerSnapshotUtil;
import com.oracle.svm.hosted.heap.SVMImageLayerWriterHelper;
import com.oracle.svm.hosted.imagelayer.HostedImageLayerBuildingSupport;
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

    /**
     * The minimum lock count recorded in the monitor profile for a type to get a monitor field: a
     * type seen once is skipped, while one seen twice qualifies.
     */
    private static final int MONITOR_THRESHOLD = 2;

    @Override
    public SVMHost createHostVM(OptionValues options, ImageClassLoader loader, ClassInitializationSupport classInitializationSupport,
                    AnnotationSubstitutionProcessor annotationSubstitutionProcessor, MissingRegistrationSupport registrationSupport) {
        // The host VM is always the enterprise variant, built from the same arguments the base
        // configuration receives.
        return new EnterpriseSVMHost(options, loader, classInitializationSupport, annotationSubstitutionProcessor, registrationSupport);
    }

    @Override
    public SVMImageLayerWriterHelper createSVMImageLayerWriterHelper(ImageLayerWriter writer) {
        return new OutlinedSbWriterHelper(writer);
    }

    @Override
    public SVMImageLayerLoaderHelper createSVMImageLayerLoaderHelper() {
        // The loader helper wraps the layer loader held by the layered-image building singleton,
        // so that singleton has to be available when this runs.
        return new OutlinedSbLoaderHelper(HostedImageLayerBuildingSupport.singleton().getLoader());
    }

    @Override
    public SVMImageLayerSnapshotUtil createSVMImageLayerSnapshotUtil(@SuppressWarnings("hiding") ImageClassLoader loader) {
        return new ScanFilteringSnapshotUtil(loader);
    }

    @Override
    public CompileQueue createCompileQueue(DebugContext debug, FeatureHandler featureHandler, HostedUniverse hUniverse, RuntimeConfiguration runtimeConfiguration,
                    boolean deoptimizeAll) {
        // The economy compiler configuration bypasses every enterprise policy and queue and uses
        // the base compile queue.
        if (SubstrateOptions.useEconomyCompilerConfig()) {
            return super.createCompileQueue(debug, featureHandler, hUniverse, runtimeConfiguration, deoptimizeAll);
        }

        List<CompileQueue.Policy> policies = createPolicies(hUniverse);
        // Context-aware inlining takes effect only together with PGO; either one alone gives the
        // enterprise compile queue. Both queues receive the same policy list.
        if (CAIOptions.ContextAwareInlining.getValue(HostedOptionValues.singleton()) && PGOFeature.isPGOEnabled()) {
            return new CAICompileQueue(debug, featureHandler, hUniverse, runtimeConfiguration, deoptimizeAll, PGOProfileStore.instance(), policies);
        } else {
            return new EnterpriseCompileQueue(debug, featureHandler, hUniverse, runtimeConfiguration, deoptimizeAll, policies);
        }
    }

    /**
     * Based on the options and supplied features add the policies that guide compilation of the
     * methods.
     */
    private static List<CompileQueue.Policy> createPolicies(HostedUniverse hUniverse) {
        // Policies are added in a fixed order: feature extraction, graph labeling, PGO
        // compilation, profiling, then ML inference. Any of them may be absent, and with none
        // enabled the list is empty.
        List<CompileQueue.Policy> policies = new ArrayList<>();

        if (MLProfileInferenceFeature.isFeatureExtractionEnabled()) {
            policies.add(new FeatureExtractionPolicy(hUniverse));
        }
        // Graph labeling needs PGO in addition to graph feature extraction.
        if (MLProfileInferenceFeature.isGraphFeaturesExtractionEnabled() && PGOFeature.isPGOEnabled()) {
            policies.add(new GraphLabelingPolicy(hUniverse));
        }
        if (PGOFeature.isPGOEnabled()) {
            policies.add(new PGOCompilationPolicy(hUniverse));
        }
        if (ProfilingFeature.Options.ProfilingEnabled.getValue()) {
            // When profiling is on, exactly one profiling policy is added, chosen by whether the
            // old profiling framework is selected.
            if (ProfilingFeature.Options.UseOldProfilingFramework.getValue()) {
                policies.add(new InstrumentationPolicy(hUniverse));
            } else {
                policies.add(new ProfilingCompilePolicy(hUniverse));
            }
        }
        if (MLProfileInferenceFeature.isMLInferenceEnabled()) {
            policies.add(new ProfileInferencePolicy(hUniverse));
        }

        // The list is wrapped read-only, so the compile queue cannot change the policy set it was
        // given.
        return Collections.unmodifiableList(policies);
    }

    @Override
    public MethodTypeFlowBuilder createMethodTypeFlowBuilder(PointsToAnalysis bb, PointsToAnalysisMethod method, MethodFlowsGraph flowsGraph, MethodFlowsGraph.GraphKind graphKind) {
        // Every method's type flow graph is built by CopyOfTypeFlowBuilder, whatever the options.
        return new CopyOfTypeFlowBuilder(bb, method, flowsGraph, graphKind);
    }

    @Override
    public MetaAccessExtensionProvider createAnalysisMetaAccessExtensionProvider(AnalysisUniverse universe) {
        // Analysis and compilation use different meta access extensions: this one works over the
        // analysis universe, while the compilation one wraps the compilation meta access.
        return new StringInliningMetaAccess(universe);
    }

    @Override
    public MetaAccessExtensionProvider createCompilationMetaAccessExtensionProvider(MetaAccessProvider compilationMetaAccess) {
        return new StringAwareMetaAccessProvider(compilationMetaAccess);
    }

    @Override
    public StrengthenGraphs createStrengthenGraphs(Inflation bb, HostedUniverse universe) {
        // With PGO, graph strengthening uses the profile-aware variant; otherwise the base
        // behaviour applies.
        if (PGOFeature.isPGOEnabled()) {
            return new ProfileStrengthenGraphs(bb, universe);
        } else {
            return super.createStrengthenGraphs(bb, universe);
        }
    }

    @Override
    public void processedSynchronizedTypes(BigBang bb, HostedUniverse universe, Set<AnalysisType> synchronizedTypes) {
        // With a user-collected monitor profile, only types locked often enough get a monitor field
        if (PGOFeature.isUserCollectedPGOEnabled()) {
            // An absent profile falls back to the base handling, but a present and empty profile
            // adds no monitor fields at all.
            Optional<Map<AnalysisType, Long>> monitorProfile = PGOProfileStore.instance().getMonitorProfiles();
            monitorProfile.ifPresentOrElse(map -> {
                map.forEach((type, value) -> {
                    // Only types listed in the profile are considered, so a synchronized type
                    // missing from the map gets no monitor field from this branch.
                    if (value >= MONITOR_THRESHOLD) {
                        maybeSetMonitorField(universe, synchronizedTypes, type);
                    }
                });
            }, () -> {
                // fallback to super if no monitor profile is found
                super.processedSynchronizedTypes(bb, universe, synchronizedTypes);
            });
        } else {
            super.processedSynchronizedTypes(bb, universe, synchronizedTypes);
        }
    }
}
