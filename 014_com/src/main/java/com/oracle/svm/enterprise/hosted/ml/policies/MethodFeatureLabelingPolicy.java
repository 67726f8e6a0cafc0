/*
 * Attaches a hotness label and a PGO call count to each method's analysis features, driven by the
 * CAI compile queue. The three onDecide callbacks forward each hot, regular or cold decision to
 * ProfileInferenceFeature. After a method compiles, afterMethodCompile reads its label from
 * MethodLabelProvider. It then applies that label through labelMethod to the method and to every
 * method listed in its graph. labelMethod finds the method's features container by ID, skips
 * methods that have none, and stores the label with the call count. Missing providers, a wrong key
 * count or absent features raise IllegalStateException, which is caught in afterMethodCompile and
 * handed to ProfileInferenceFeature's handler.
 */
package com.oracle.svm.enterprise.hosted.ml.policies;

import com.oracle.graal.compiler.enterprise.ml.features.provider.GraphMLFeaturesContainer;
import com.oracle.graal.compiler.enterprise.ml.features.provider.GraphMLFeaturesProvider;
import com.oracle.graal.pointsto.meta.AnalysisMethod;
import com.oracle.svm.enterprise.hosted.cai.CAICompileQueue;
import com.oracle.svm.enterprise.hosted.ml.features.AnalysisMethodFeatures;
import com.oracle.svm.enterprise.hosted.ml.features.AnalysisMethodLabel;
import com.oracle.svm.enterprise.hosted.ml.features.provider.MLFeaturesProvider;
import com.oracle.svm.enterprise.hosted.ml.features.provider.MLIDProvider;
import com.oracle.svm.enterprise.hosted.ml.features.provider.MethodLabelProvider;
import com.oracle.svm.enterprise.hosted.ml.features.provider.ProfileInferenceFeature;
import com.oracle.svm.enterprise.hosted.pgo.profiles.PGOProfilesLookup;
import com.oracle.svm.hosted.meta.HostedMethod;
import com.oracle.svm.hosted.meta.HostedUniverse;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.vm.ci.meta.ResolvedJavaMethod;

public class MethodFeatureLabelingPolicy extends CAICompileQueue.Policy {
    /**
     * The PGO lookup is captured once at construction and supplies the call count stored with
     * every label.
     */
    private final PGOProfilesLookup pgoData;

    public MethodFeatureLabelingPolicy(HostedUniverse universe) {
        super(universe);
        pgoData = PGOProfilesLookup.singleton();
    }

    @Override
    public void onDecideHot(HostedMethod method) {
        ProfileInferenceFeature.maybeLabelMethodAsHot(method);
    }

    @Override
    public void onDecideRegular(HostedMethod method) {
        ProfileInferenceFeature.maybeLabelMethodAsRegular(method);
    }

    @Override
    public void onDecideCold(HostedMethod method) {
        ProfileInferenceFeature.maybeLabelMethodAsCold(method);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void afterMethodCompile(HostedMethod method, StructuredGraph graph) {
        try {
            var labelProvider = MethodLabelProvider.instance();
            if (labelProvider == null) {
                throw new IllegalStateException("To label the graph ML features, labels must be collected.");
            }

            // The label is looked up by the wrapped method, not by the HostedMethod itself.
            var label = labelProvider.getLabel(method.getWrapped());
            labelMethod(method, label);

            // Also label all the inlined methods
            List<ResolvedJavaMethod> inlinedMethods = graph.getMethods();
            for (ResolvedJavaMethod inlined : inlinedMethods) {
                // Each inlined method receives the caller's label, not its own. The cast assumes
                // every method in graph.getMethods() is a HostedMethod. If labelMethod throws
                // partway through, the remaining inlinees stay unlabeled.
                labelMethod((HostedMethod) inlined, label);
            }
        } catch (IllegalStateException e) {
            // The handler gets an empty message here, unlike the other policies.
            ProfileInferenceFeature.handleMLProfileInferenceThrowable(e, "", true);
        }
    }

    @SuppressWarnings("unchecked")
    private void labelMethod(HostedMethod method, AnalysisMethodLabel.MethodHotnessCategory hotness) throws IllegalStateException {
        var featuresProvider = MLFeaturesProvider.instance();
        if (featuresProvider == null) {
            throw new IllegalStateException("To label call graph features, the features provider must be loaded into the image singletons.");
        }
        GraphMLFeaturesProvider<AnalysisMethod, AnalysisMethodFeatures> analysisMethodsProvider = featuresProvider.getMethodsProvider();

        String methodId = MLIDProvider.getMethodID(method.getWrapped());

        GraphMLFeaturesContainer<AnalysisMethod, AnalysisMethodFeatures> container = analysisMethodsProvider.getContainer(methodId);
        // A method with no features container, for example one whose features were never
        // extracted, is skipped silently rather than treated as an error.
        if (container == null) {
            return;
        }

        // The call count is read only after the container is known to exist.
        long callCount = pgoData.getCallCountOrZero(method);

        // There is one container per method with a single key, the AnalysisMethod
        Set<AnalysisMethod> keys = container.keySet();
        // A container with zero keys or with two keys is treated as corrupt and raises an
        // exception.
        if (keys.size() != 1) {
            throw new IllegalStateException("Expected exactly one key for methodId: " + methodId + ", but found: " + keys.size());
        }

        // Get the features for the method
        AnalysisMethod containerKey = keys.iterator().next();
        Optional<AnalysisMethodFeatures> features = container.get(containerKey);
        if (features.isEmpty()) {
            throw new IllegalStateException("Fatal error: missing features container for key: " + containerKey + " of the id: " + methodId);
        }

        AnalysisMethodFeatures featuresVal = features.get();
        // The label and the call count are written together onto the features object.
        featuresVal.setLabel(hotness, callCount);
    }
}
