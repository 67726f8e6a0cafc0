/*
 * Before each compiled graph is encoded, runs a phase that extracts control split features into
 * the feature providers' control split provider. The block-feature phase runs when the GNN model
 * is selected, and the control-split phase runs otherwise. A missing feature-provider singleton,
 * or any IllegalStateException from the phases, is passed to ProfileInferenceFeature's handler
 * with a message.
 */
package com.oracle.svm.enterprise.hosted.ml.policies;

import com.oracle.svm.enterprise.hosted.ml.features.provider.FeatureProviders;
import com.oracle.svm.enterprise.hosted.ml.features.provider.ProfileInferenceFeature;
import com.oracle.svm.enterprise.hosted.ml.phases.ExtractBlockFeaturesPhase;
import com.oracle.svm.enterprise.hosted.ml.phases.ExtractControlSplitFeaturesPhase;
import com.oracle.svm.hosted.code.CompileQueue;
import com.oracle.svm.hosted.meta.HostedMethod;
import com.oracle.svm.hosted.meta.HostedUniverse;

import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.phases.tiers.HighTierContext;

/**
 * In order to run the ML profile inference, the ML graph features must be computed (extracted).
 */
public class FeatureExtractionPolicy extends CompileQueue.Policy {

    /**
     * Construct a new policy for the given universe.
     */
    public FeatureExtractionPolicy(HostedUniverse universe) {
        super(universe);
    }

    /**
     * Runs its feature extraction counterpart depending on the used ML model.
     */
    @Override
    public void beforeEncode(HostedMethod method, StructuredGraph graph, HighTierContext context) {
        class FeatureExtractor {
            void runForControlSplits(FeatureProviders featureProviders) {
                com.oracle.graal.compiler.enterprise.ml.features.provider.d controlSplitProvider = featureProviders.getControlSplitProvider();
                // Exactly one of the two phases runs per graph, and both write to the same control
                // split provider.
                if (ProfileInferenceFeature.shouldUseGNNMLModel()) {
                    new ExtractBlockFeaturesPhase(controlSplitProvider).apply(graph, context);
                } else {
                    new ExtractControlSplitFeaturesPhase(controlSplitProvider).apply(graph, context);
                }
            }
        }

        try {
            FeatureProviders featureProviders = FeatureProviders.getInstance();
            // A missing singleton is turned into an IllegalStateException, so it takes the same
            // handling path as phase failures.
            if (featureProviders != null) {
                new FeatureExtractor().runForControlSplits(featureProviders);
            } else {
                throw new IllegalStateException("To extract the graph features, profile inference provider must be instantiated.");
            }
        } catch (IllegalStateException t) {
            // Only IllegalStateException is caught; other exceptions from the phases propagate out
            // of beforeEncode.
            ProfileInferenceFeature.handleMLProfileInferenceThrowable(t, "Cannot instantiate control split feature extraction.", true);
        }
    }
}
