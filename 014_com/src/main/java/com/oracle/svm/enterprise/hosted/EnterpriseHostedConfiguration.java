/*
 * Supplies the enterprise implementations that the image builder requests from its hosted
 * configuration: the host VM, the layered-image snapshot util, writer and loader, the method
 * type-flow builder, both meta-access extension providers, the graph strengthener and the code
 * cache factory. Most of these factories only construct the enterprise subclass from their
 * arguments; the compile queue is where real choices happen. createCompileQueue first builds an
 * option-driven policy list with createEnterprisePolicies, then returns either CAICompileQueue
 * with a classifier from createMethodClassifier, when call-count profiles exist, or
 * EnterpriseCompileQueue. processedSynchronizedTypes limits monitor fields to instance classes
 * that the PGO monitor profile shows entered often enough.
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
import com.oracle.svm.enterprise.core.SubstrateEnterpriseMetaAccessExtensionProvider;
import com.oracle.svm.enterprise.core.codecompression.CodeCompressionOptions;
import com.oracle.svm.enterprise.hosted.analysis.EnterpriseAnalysisMetaAccessExtensionProvider;
import com.oracle.svm.enterprise.hosted.analysis.flow.EnterpriseMethodTypeFlowBuilder;
import com.oracle.svm.enterprise.hosted.cai.CAICompileQueue;
import com.oracle.svm.enterprise.hosted.cai.CAICompileQueueOptions;
import com.oracle.svm.enterprise.hosted.cai.CompilationDistributionReporter;
import com.oracle.svm.enterprise.hosted.cai.PrefixTree;
import com.oracle.svm.enterprise.hosted.code.EnterpriseCompileQueue;
import com.oracle.svm.enterprise.hosted.codecompression.LIRNativeImageCodeCacheWithCompression;
import com.oracle.svm.enterprise.hosted.fuzzingcoverage.FuzzingFeature;
import com.oracle.svm.enterprise.hosted.fuzzingcoverage.policies.FuzzingPolicy;
import com.oracle.svm.enterprise.hosted.imagelayer.EnterpriseSVMImageLayerLoader;
import com.oracle.svm.enterprise.hosted.imagelayer.EnterpriseSVMImageLayerSnapshotUtil;
import com.oracle.svm.enterprise.hosted.imagelayer.EnterpriseSVMImageLayerWriter;
import com.oracle.svm.enterprise.hosted.ml.features.provider.ProfileInferenceFeature;
import com.oracle.svm.enterprise.hosted.ml.policies.FeatureExtractionPolicy;
import com.oracle.svm.enterprise.hosted.ml.policies.FeatureLabelingPolicy;
import com.oracle.svm.enterprise.hosted.ml.policies.MethodFeatureLabelingPolicy;
import com.oracle.svm.enterprise.hosted.ml.policies.ProfileInferencePolicy;
import com.oracle.svm.enterprise.hosted.pgo.PGOStrengthenGraphs;
import com.oracle.svm.enterprise.hosted.pgo.features.PGOFeature;
import com.oracle.svm.enterprise.hosted.pgo.policies.PGOPolicy;
import com.oracle.svm.enterprise.hosted.pgo.profiles.PGOMLProfilesLookup;
import com.oracle.svm.enterprise.hosted.pgo.profiles.PGOProfilesLookup;
import com.oracle.svm.enterprise.hosted.profilingframework.ProfilingFeature;
import com.oracle.svm.enterprise.hosted.profilingframework.ProfilingOptions;
import com.oracle.svm.hosted.FeatureHandler;
import com.oracle.svm.hosted.HostedConfiguration;
import com.oracle.svm.hosted.ImageClassLoader;
import com.oracle.svm.hosted.SVMHost;
import com.oracle.svm.hosted.analysis.Inflation;
import com.oracle.svm.hosted.classinitialization.ClassInitializationSupport;
import com.oracle.svm.hosted.code.CompileQueue;
import com.oracle.svm.hosted.image.LIRNativeImageCodeCache;
import com.oracle.svm.hosted.image.NativeImageCodeCache;
import com.oracle.svm.hosted.image.NativeImageCodeCacheFactory;
import com.oracle.svm.hosted.image.NativeImageHeap;
import com.oracle.svm.hosted.imagelayer.HostedImageLayerBuildingSupport;
import com.oracle.svm.hosted.imagelayer.SVMImageLayerLoader;
import com.oracle.svm.hosted.imagelayer.SVMImageLayerSnapshotUtil;
import com.oracle.svm.hosted.imagelayer.SVMImageLayerWriter;
import com.oracle.svm.hosted.meta.HostedUniverse;
import com.oracle.svm.hosted.substitute.AnnotationSubstitutionProcessor;
import com.oracle.svm.core.option.HostedOptionValues;
import com.oracle.svm.shared.singletons.traits.BuiltinTraits;
import com.oracle.svm.shared.singletons.traits.SingletonTraits;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jdk.graal.compiler.core.common.spi.MetaAccessExtensionProvider;
import jdk.graal.compiler.debug.DebugContext;
import jdk.graal.compiler.options.OptionValues;
import jdk.vm.ci.meta.MetaAccessProvider;

import org.graalvm.collections.EconomicSet;
import org.graalvm.nativeimage.Platform;

/**
 * The singleton is accessed only at build time and registers no layered callbacks.
 */
@SingletonTraits(access = BuiltinTraits.BuildtimeAccessOnly.class, layeredCallbacks = BuiltinTraits.NoLayeredCallbacks.class)
public class EnterpriseHostedConfiguration extends HostedConfiguration {

    /**
     * Minimum profiled monitor-enter count for an instance class to be considered for a monitor
     * field: a count of 1 is skipped, while a count of 2 or more reaches maybeSetMonitorField.
     */
    private static final int MONITOR_FIELD_THRESHOLD = 2;

    @Override
    public SVMHost createHostVM(OptionValues options, ImageClassLoader loader, ClassInitializationSupport classInitializationSupport,
                    AnnotationSubstitutionProcessor annotationSubstitutions, MissingRegistrationSupport missingRegistrationSupport) {
        return new EnterpriseSVMHost(options, loader, classInitializationSupport, annotationSubstitutions, missingRegistrationSupport);
    }

    @Override
    public SVMImageLayerWriter createSVMImageLayerWriter(SVMImageLayerSnapshotUtil imageLayerSnapshotUtil,
                    boolean useSharedLayerGraphs, boolean useSharedLayerStrengthenedGraphs) {
        return new EnterpriseSVMImageLayerWriter(imageLayerSnapshotUtil,
                        useSharedLayerGraphs,
                        useSharedLayerStrengthenedGraphs);
    }

    @Override
    public SVMImageLayerLoader createSVMImageLayerLoader(SVMImageLayerSnapshotUtil imageLayerSnapshotUtil,
                    HostedImageLayerBuildingSupport imageLayerBuildingSupport,
                    boolean useSharedLayerGraphs, boolean useSharedLayerStrengthenedGraphs) {
        // Besides the base arguments, the loader receives the snapshot and the graphs channel,
        // both read from the layer building support at construction time.
        return new EnterpriseSVMImageLayerLoader(imageLayerSnapshotUtil,
                        imageLayerBuildingSupport,
                        imageLayerBuildingSupport.getSnapshot(),
                        imageLayerBuildingSupport.getGraphsChannel(),
                        useSharedLayerGraphs,
                        useSharedLayerStrengthenedGraphs);
    }

    @Override
    public SVMImageLayerSnapshotUtil createSVMImageLayerSnapshotUtil(ImageClassLoader imageClassLoader) {
        return new EnterpriseSVMImageLayerSnapshotUtil(imageClassLoader);
    }

    @Override
    public CompileQueue createCompileQueue(DebugContext debug, FeatureHandler featureHandler,
                    HostedUniverse hostedUniverse, RuntimeConfiguration runtimeConfiguration, boolean deoptimizeAll) {
        // The economy compiler config bypasses all enterprise policies and queues and uses the
        // base queue unchanged.
        if (SubstrateOptions.useEconomyCompilerConfig()) {
            return super.createCompileQueue(debug, featureHandler, hostedUniverse, runtimeConfiguration, deoptimizeAll);
        }

        // The policy list is built before the branch so that both queue kinds receive the same
        // list.
        List<CompileQueue.Policy> policies = createEnterprisePolicies(hostedUniverse);
        var optionValues = HostedOptionValues.singleton().get();
        // CAICompileQueue needs its option enabled plus a call-count source, either PGO or
        // call-count profile inference; if either is missing, the plain enterprise queue is used.
        if (CAICompileQueueOptions.ContextAwareInlining.getValue(optionValues) && (PGOFeature.isPGOEnabled() || ProfileInferenceFeature.shouldRunCallCountProfileInference())) {
            PGOProfilesLookup pgoProfiles = PGOProfilesLookup.singleton();
            // The same profiles lookup and prefix tree are handed to both the classifier and the
            // queue, so both work from one view of the profiles.
            PrefixTree tree = new PrefixTree(pgoProfiles);
            // If PGO is enabled but its profiles are not user-collected and no call-count
            // inference runs, this stays false.
            boolean coldCompilationEnabled = PGOFeature.isUserCollectedPGOEnabled() || ProfileInferenceFeature.shouldRunCallCountProfileInference();
            CAICompileQueue.MethodClassifier methodClassifier = createMethodClassifier(hostedUniverse, pgoProfiles, tree, debug);
            return new CAICompileQueue(debug, featureHandler, hostedUniverse, runtimeConfiguration, deoptimizeAll, pgoProfiles, tree, policies, coldCompilationEnabled, methodClassifier);
        } else {
            return new EnterpriseCompileQueue(debug, featureHandler, hostedUniverse, runtimeConfiguration, deoptimizeAll, policies);
        }
    }

    /**
     * The absolute classifier, which treats methods above CAIColdCodeMaxInvocations as not cold,
     * is chosen when that option is set explicitly, when the profiles come from the ML lookup, or
     * when ML call-graph feature extraction runs.
     */
    private static CAICompileQueue.MethodClassifier createMethodClassifier(HostedUniverse universe, PGOProfilesLookup pgoProfiles, PrefixTree tree, DebugContext debug) {
        if (CAICompileQueueOptions.CAIColdCodeMaxInvocations.hasBeenSet() ||
                        pgoProfiles instanceof PGOMLProfilesLookup ||
                        ProfileInferenceFeature.shouldRunMLCallGraphFeatureExtraction()) {
            // Strictly enforce CAICompileQueueOptions.CAIColdCodeMaxInvocations.
            return new CAICompileQueue.AbsoluteCallCountMethodClassifier(pgoProfiles, tree, CAICompileQueueOptions.CAIColdCodeMaxInvocations.getValue());
        }
        // In every other case the method split is driven by CAIRegularCompilationCoverage through
        // the combined count-distribution classifier instead of a fixed invocation cap.
        return new CAICompileQueue.CombinedCountDistributionMethodClassifier(universe, pgoProfiles, tree, debug, CAICompileQueueOptions.CAIRegularCompilationCoverage.getValue());
    }

    /**
     * Each policy is added only if its option or feature check passes, so the list may be empty;
     * the add order is fixed, with the distribution reporter first and profile inference last.
     */
    private static List<CompileQueue.Policy> createEnterprisePolicies(HostedUniverse hostedUniverse) {
        List<CompileQueue.Policy> policies = new ArrayList<>();
        boolean printTemperatureDetails = CAICompileQueueOptions.CAIPrintTemperatureDetails.getValue();
        // The reporter is added if either the summary or the details option is set; the details
        // flag only changes what it prints.
        if (CAICompileQueueOptions.CAIPrintTemperatureSummary.getValue() || printTemperatureDetails) {
            policies.add(new CompilationDistributionReporter(hostedUniverse, printTemperatureDetails));
        }
        if (ProfileInferenceFeature.shouldRunMLGraphFeaturesExtraction()) {
            policies.add(new FeatureExtractionPolicy(hostedUniverse));
        }
        // Both labeling policies need PGO as well as their own labeling switch; with PGO off they
        // are skipped even when labeling is requested.
        if (ProfileInferenceFeature.shouldLabelMLGraphFeatures() && PGOFeature.isPGOEnabled()) {
            policies.add(new FeatureLabelingPolicy(hostedUniverse));
        }
        if (ProfileInferenceFeature.shouldLabelMLCallGraphFeatures() && PGOFeature.isPGOEnabled()) {
            policies.add(new MethodFeatureLabelingPolicy(hostedUniverse));
        }
        if (PGOFeature.isPGOEnabled()) {
            policies.add(new PGOPolicy(hostedUniverse));
        }
        if (ProfilingOptions.ProfilingEnabled.getValue()) {
            policies.add(new ProfilingFeature.ProfilingPolicy(hostedUniverse));
        }
        if (FuzzingFeature.isFuzzingEnabled()) {
            policies.add(new FuzzingPolicy(hostedUniverse));
        }
        if (ProfileInferenceFeature.shouldRunMLProfileInference()) {
            policies.add(new ProfileInferencePolicy(hostedUniverse));
        }
        // An unmodifiable list is returned, so the queue cannot add or drop policies after
        // creation.
        return Collections.unmodifiableList(policies);
    }

    @Override
    public MethodTypeFlowBuilder createMethodTypeFlowBuilder(PointsToAnalysis bb, PointsToAnalysisMethod method, MethodFlowsGraph flowsGraph, MethodFlowsGraph.GraphKind graphKind) {
        return new EnterpriseMethodTypeFlowBuilder(bb, method, flowsGraph, graphKind);
    }

    @Override
    public MetaAccessExtensionProvider createAnalysisMetaAccessExtensionProvider(AnalysisUniverse aUniverse) {
        return new EnterpriseAnalysisMetaAccessExtensionProvider(aUniverse);
    }

    @Override
    public MetaAccessExtensionProvider createCompilationMetaAccessExtensionProvider(MetaAccessProvider metaAccess) {
        return new SubstrateEnterpriseMetaAccessExtensionProvider(metaAccess);
    }

    @Override
    public StrengthenGraphs createStrengthenGraphs(Inflation bb, HostedUniverse universe) {
        // When PGO is on, the PGO strengthener replaces SubstrateEnterpriseStrengthenGraphs
        // entirely instead of adding to it.
        if (PGOFeature.isPGOEnabled()) {
            return new PGOStrengthenGraphs(bb, universe);
        }
        return new SubstrateEnterpriseStrengthenGraphs(bb, universe);
    }

    @Override
    public NativeImageCodeCacheFactory newCodeCacheFactory() {
        return new EnterpriseCodeCacheFactory();
    }

    @Override
    public void processedSynchronizedTypes(BigBang bb, HostedUniverse hUniverse, EconomicSet<AnalysisType> immutableTypes) {
        // The narrowed path runs only with user-collected PGO and the monitor-field removal option
        // both on; otherwise the base handling applies.
        if (PGOFeature.isUserCollectedPGOEnabled() && PGOFeature.PGOOptions.PGORemoveMonitorFields.getValue()) {
            /*
             * If PGO data is available, only add a monitor field when necessary.
             */
            var monitorProfilesOptional = PGOProfilesLookup.singleton().getMonitorProfiles();
            // If monitor profiles are present, only profiled types are visited and the base method
            // is not called, so unprofiled synchronized types get no monitor field here; if
            // profiles are absent, the base method runs instead.
            monitorProfilesOptional.ifPresentOrElse(monitorProfiles -> monitorProfiles.forEach((type, monitorEnterCount) -> {
                // The isInstanceClass check excludes array and interface types regardless of their
                // count.
                if (type.isInstanceClass() && monitorEnterCount >= MONITOR_FIELD_THRESHOLD) {
                    maybeSetMonitorField(hUniverse, immutableTypes, type);
                }
            }), () -> super.processedSynchronizedTypes(bb, hUniverse, immutableTypes));
        } else {
            super.processedSynchronizedTypes(bb, hUniverse, immutableTypes);
        }
    }

    /**
     * Chooses the concrete code cache for the compiled methods; both variants are built from the
     * compile queue's results and the image heap.
     */
    @SingletonTraits(access = BuiltinTraits.BuildtimeAccessOnly.class, layeredCallbacks = BuiltinTraits.NoLayeredCallbacks.class)
    private static final class EnterpriseCodeCacheFactory extends NativeImageCodeCacheFactory {
        @Override
        public NativeImageCodeCache newCodeCache(CompileQueue compileQueue, NativeImageHeap heap, Platform targetPlatform, Path tempDir) {
            // Code compression decides between the compressing LIR code cache and the plain one.
            if (CodeCompressionOptions.isCodeCompressionEnabled()) {
                return new LIRNativeImageCodeCacheWithCompression(compileQueue.getCompilationResults(), heap);
            }
            return new LIRNativeImageCodeCache(compileQueue.getCompilationResults(), heap);
        }
    }
}
