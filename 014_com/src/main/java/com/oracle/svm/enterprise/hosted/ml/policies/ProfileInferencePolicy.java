/*
 * Uses the loaded ML model to infer control-split profiles for a graph before it is encoded, then
 * cleans that graph's features container. beforeEncode gets the graph ID and the control-split
 * provider. If a model is loaded, it runs the inference phase with the clamp option and, when
 * guards are enabled, a GNN or XGBoost guard phase with three shared thresholds. Failures are
 * routed to ProfileInferenceFeature's handler.
 */
package com.oracle.svm.enterprise.hosted.ml.policies;

import com.oracle.graal.compiler.enterprise.ml.features.GraphMLFeatures;
import com.oracle.graal.compiler.enterprise.ml.features.provider.GraphMLFeaturesProvider;
import com.oracle.svm.enterprise.hosted.ml.features.provider.MLFeaturesProvider;
import com.oracle.svm.enterprise.hosted.ml.features.provider.MLIDProvider;
import com.oracle.svm.enterprise.hosted.ml.features.provider.ProfileInferenceFeature;
import com.oracle.svm.enterprise.hosted.ml.phases.GuardGNNProfileInferencePhase;
import com.oracle.svm.enterprise.hosted.ml.phases.GuardXGBoostProfileInferencePhase;
import com.oracle.svm.enterprise.hosted.ml.phases.InferControlSplitProfilesPhase;
import com.oracle.svm.hosted.code.CompileQueue;
import com.oracle.svm.hosted.meta.HostedMethod;
import com.oracle.svm.hosted.meta.HostedUniverse;

import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.phases.tiers.HighTierContext;

/**
 * Use the loaded ML model (GNN or XGBoost) to infer the control split profiles.
 */
public class ProfileInferencePolicy extends CompileQueue.Policy {

    public ProfileInferencePolicy(HostedUniverse universe) {
        super(universe);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void beforeEncode(HostedMethod method, StructuredGraph graph, HighTierContext context) {

        try {
            // The graph ID is taken first because the cleanup at the end needs it.
            String graphId = MLIDProvider.getGraphID(graph);

            MLFeaturesProvider provider = MLFeaturesProvider.instance();
            if (provider == null) {
                throw new IllegalStateException("To run the ML profile inference, profile inference features must be extracted.");
            }

            GraphMLFeaturesProvider<Node, GraphMLFeatures> controlSplitProvider = provider.getControlSplitProvider();

            // Without a loaded model the graph's profiles are left untouched, but the container is
            // still cleaned.
            if (ProfileInferenceFeature.loadedMLProfileInferenceModel()) {
                new InferControlSplitProfilesPhase(controlSplitProvider, ProfileInferenceFeature.Options.ClampMLInferredProfiles.getValue()).apply(graph, context);
                // Guards run only after inference has set the profiles. The guard setting has no
                // effect when inference did not run.
                if (ProfileInferenceFeature.Options.MLProfileInferenceGuards.getValue()) {
                    // This uses the same GNN check as FeatureExtractionPolicy, so the guard phase
                    // matches the kind of features that were extracted.
                    if (ProfileInferenceFeature.shouldUseGNNMLModel()) {
                        new GuardGNNProfileInferencePhase(controlSplitProvider,
                                        ProfileInferenceFeature.Options.GuardMinLoopProbability.getValue(),
                                        ProfileInferenceFeature.Options.GuardMaxCondExitProbability.getValue(),
                                        ProfileInferenceFeature.Options.GuardMinCondEstimatedAssembly.getValue()).apply(graph, context);
                    } else {
                        new GuardXGBoostProfileInferencePhase(controlSplitProvider,
                                        ProfileInferenceFeature.Options.GuardMinLoopProbability.getValue(),
                                        ProfileInferenceFeature.Options.GuardMaxCondExitProbability.getValue(),
                                        ProfileInferenceFeature.Options.GuardMinCondEstimatedAssembly.getValue()).apply(graph, context);
                    }
                }
            }

            // Cleanup sits inside the try, so a failure earlier in this block leaves the graph's
            // container in the provider.
            controlSplitProvider.cleanContainer(graphId);
        } catch (IllegalStateException e) {
            ProfileInferenceFeature.handleMLProfileInferenceThrowable(e, "Cannot label control split features.", true);
        }
    }
}
