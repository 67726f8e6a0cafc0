/*
 * Before each compiled graph is encoded, runs control split profile inference and optional guard
 * phases through the feature providers' control split provider. Inference runs only when
 * ProfileInferenceFeature reports a loaded model. A guard phase runs after it only when
 * MLProfileInferenceGuards is set, and the GNN or XGBoost variant is picked by the same model
 * switch that feature extraction uses. A missing provider singleton, or any IllegalStateException
 * raised here, goes to ProfileInferenceFeature's handler.
 */
package com.oracle.svm.enterprise.hosted.ml.policies;

import com.oracle.svm.enterprise.hosted.ml.features.provider.DebugFormat;
import com.oracle.svm.enterprise.hosted.ml.features.provider.FeatureProviders;
import com.oracle.svm.enterprise.hosted.ml.features.provider.ProfileInferenceFeature;
import com.oracle.svm.enterprise.hosted.ml.phases.GuardGNNProfileInferencePhase;
import com.oracle.svm.enterprise.hosted.ml.phases.GuardXGBoostProfileInferencePhase;
import com.oracle.svm.enterprise.hosted.ml.phases.InferControlSplitProfilesPhase;
import com.oracle.svm.hosted.code.CompileQueue;
import com.oracle.svm.hosted.meta.HostedMethod;
import com.oracle.svm.hosted.meta.HostedUniverse;

import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.phases.tiers.HighTierContext;

/**
 * Runs the ML profile inference on the control splits of each compiled graph.
 */
public class ProfileInferencePolicy extends CompileQueue.Policy {

    public ProfileInferencePolicy(HostedUniverse universe) {
        super(universe);
    }

    /**
     * Applies the profile inference phases before the graph is encoded.
     */
    @Override
    public void beforeEncode(HostedMethod method, StructuredGraph graph, HighTierContext context) {
        try {
            // Computed before the provider check so that it is available for the provider call
            // after the optional phases.
            String graphName = DebugFormat.describeGraph(graph);
            FeatureProviders featureProviders = FeatureProviders.getInstance();

            if (featureProviders != null) {
                com.oracle.graal.compiler.enterprise.ml.features.provider.d controlSplitProvider = featureProviders.getControlSplitProvider();

                if (ProfileInferenceFeature.loadedMLProfileInferenceModel()) {
                    // Read per graph and passed unchanged to the inference phase.
                    boolean clampInferredProfiles = ProfileInferenceFeature.Options.ClampMLInferredProfiles.getValue();
                    new InferControlSplitProfilesPhase(controlSplitProvider, clampInferredProfiles).apply(graph, context);
                    if (ProfileInferenceFeature.Options.MLProfileInferenceGuards.getValue()) {
                        // The three guard thresholds are read per graph and passed unchanged to
                        // whichever guard phase runs, so one option value affects the GNN and
                        // XGBoost guards alike.
                        double minLoopProbability = ProfileInferenceFeature.Options.GuardMinLoopProbability.getValue();
                        double maxCondExitProbability = ProfileInferenceFeature.Options.GuardMaxCondExitProbability.getValue();
                        double minCondEstimatedAssembly = ProfileInferenceFeature.Options.GuardMinCondEstimatedAssembly.getValue();
                        // Matches the switch in FeatureExtractionPolicy, so the guard variant
                        // matches the kind of features extracted for this graph.
                        if (ProfileInferenceFeature.shouldUseGNNMLModel()) {
                            new GuardGNNProfileInferencePhase(controlSplitProvider,
                                    minLoopProbability, maxCondExitProbability, minCondEstimatedAssembly)
                                    .apply(graph, context);
                        } else {
                            new GuardXGBoostProfileInferencePhase(controlSplitProvider,
                                    minLoopProbability, maxCondExitProbability, minCondEstimatedAssembly)
                                    .apply(graph, context);
                        }
                    }
                }

                // runs whether or not the profile inference was applied
                controlSplitProvider.i(graphName);
            } else {
                // Thrown so that the missing singleton is reported through the catch below, like a
                // phase failure.
                throw new IllegalStateException("To run the ML profile inference, profile inference features must be extracted.");
            }
        } catch (IllegalStateException t) {
            // Only IllegalStateException is caught; other exceptions from the phases or the
            // provider propagate out of beforeEncode.
            ProfileInferenceFeature.handleMLProfileInferenceThrowable(t, "Cannot label control split features.", true);
        }
    }
}
