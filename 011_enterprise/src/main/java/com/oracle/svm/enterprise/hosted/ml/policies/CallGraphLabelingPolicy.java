/*
 * Labels the analysis method features used for call-graph model training with each compiled
 * method's temperature and profiled call count. The compile-queue callbacks forward hot, regular
 * and cold decisions to ProfileInferenceFeature. After each compilation, afterMethodCompile reads
 * the compiled method's label from MethodLabelStore and applies it to that method and to every
 * method of its graph. A missing store, provider or feature entry is raised as
 * IllegalStateException and handed to ProfileInferenceFeature's handler.
 */
package com.oracle.svm.enterprise.hosted.ml.policies;

import com.oracle.graal.pointsto.meta.AnalysisMethod;
import com.oracle.svm.enterprise.hosted.cai.CaiCompileQueue;
import com.oracle.svm.enterprise.hosted.ml.features.AnalysisMethodFeatures;
import com.oracle.svm.enterprise.hosted.ml.features.TemperatureLabeled.Temperature;
import com.oracle.svm.enterprise.hosted.ml.features.provider.DebugFormat;
import com.oracle.svm.enterprise.hosted.ml.features.provider.FeatureProviders;
import com.oracle.svm.enterprise.hosted.ml.features.provider.MethodLabelStore;
import com.oracle.svm.enterprise.hosted.ml.features.provider.ProfileInferenceFeature;
import com.oracle.svm.enterprise.hosted.pgo.profiles.PGOProfilesLookup;
import com.oracle.svm.hosted.meta.HostedMethod;
import com.oracle.svm.hosted.meta.HostedUniverse;

import java.util.Optional;
import java.util.Set;

import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.vm.ci.meta.ResolvedJavaMethod;

/**
 * For training the underlying ML models, call graph features must be labeled with a temperature class.
 *
 * see {@link com.oracle.svm.enterprise.hosted.ml.features.TemperatureLabeled.Temperature}.
 */
public class CallGraphLabelingPolicy extends CaiCompileQueue.HotCallerPolicy {

    /**
     * Taken once from its singleton at construction; supplies the call count stored with each
     * label.
     */
    private final PGOProfilesLookup profilesLookup;

    public CallGraphLabelingPolicy(HostedUniverse universe) {
        super(universe);
        this.profilesLookup = PGOProfilesLookup.singleton();
    }

    /**
     * Marks a method as hot.
     */
    @Override
    public void onHotCaller(HostedMethod method) {
        ProfileInferenceFeature.maybeLabelMethodAsHot(method);
    }

    /**
     * Marks a method as regular.
     */
    @Override
    public void onRegularCompile(HostedMethod method) {
        ProfileInferenceFeature.maybeLabelMethodAsRegular(method);
    }

    /**
     * Marks a method as cold.
     */
    @Override
    public void onColdCompile(HostedMethod method) {
        ProfileInferenceFeature.maybeLabelMethodAsCold(method);
    }

    /**
     * Labels the call graph features of the compiled method and of the methods in its graph with the
     * method's temperature.
     */
    @Override
    public void afterMethodCompile(HostedMethod method, StructuredGraph graph) {
        try {
            // A missing label store raises the exception below, which reaches the same handler as
            // labeling failures.
            MethodLabelStore methodLabelStore = MethodLabelStore.getInstance();
            if (methodLabelStore != null) {
                // Looked up once for the compiled method and reused for every method in its graph,
                // so methods inlined into it carry the caller's temperature.
                Temperature temperature = methodLabelStore.getLabel(method.getWrapped());

                // label the compiled method and then every method of its graph
                labelCallGraph(method, temperature);
                for (ResolvedJavaMethod resolvedMethod : graph.getMethods()) {
                    // Each graph method must be a HostedMethod; a failing cast throws
                    // ClassCastException, which the catch below does not handle.
                    HostedMethod hostedMethod = (HostedMethod) resolvedMethod;
                    labelCallGraph(hostedMethod, temperature);
                }
            } else {
                throw new IllegalStateException("To label the graph ML features, labels must be collected.");
            }
        } catch (IllegalStateException t) {
            // Catching outside the loop means that a failure for one method also skips the graph
            // methods not yet labeled.
            ProfileInferenceFeature.handleMLProfileInferenceThrowable(t, "", true);
        }
    }

    private void labelCallGraph(HostedMethod method, Temperature temperature) throws IllegalStateException {
        // Unlike the label store, the feature-provider singleton is checked once per labeled
        // method.
        FeatureProviders featureProviders = FeatureProviders.getInstance();
        if (featureProviders == null) {
            throw new IllegalStateException("To label call graph features, the features provider must be loaded into the image singletons.");
        }

        com.oracle.graal.compiler.enterprise.ml.features.provider.d methodFeaturesProvider = featureProviders.getMethodProvider();
        String methodId = DebugFormat.describeMethod(method.getWrapped());
        // A null container means the method has no extracted features, and the method is skipped
        // without an error.
        com.oracle.graal.compiler.enterprise.ml.features.provider.b analysisMethodFeaturesContainer = methodFeaturesProvider.g(methodId);
        if (analysisMethodFeaturesContainer == null) {
            return;
        }
        // Stored together with the temperature in the label.
        long numberOfMethodInvocations = profilesLookup.getCallCountOrZero(method);
        Set<?> methodFeatureKeys = analysisMethodFeaturesContainer.r();
        // The container must hold exactly one key; zero keys or several keys abort labeling for
        // the rest of this compile.
        if (methodFeatureKeys.size() != 1) {
            throw new IllegalStateException("Expected exactly one key for methodId: " + methodId + ", but found: " + methodFeatureKeys.size());
        }
        AnalysisMethod key = (AnalysisMethod) methodFeatureKeys.iterator().next();

        // A key without a features entry is fatal, unlike a missing container, which is skipped.
        Optional<?> analysisMethodFeatures = analysisMethodFeaturesContainer.a(key);
        if (analysisMethodFeatures.isPresent()) {
            ((AnalysisMethodFeatures) analysisMethodFeatures.get()).setLabel(temperature, numberOfMethodInvocations);
        } else {
            throw new IllegalStateException("Fatal error: missing features container for key: " + key + " of the id: " + methodId);
        }
    }
}
