/*
 * Applies ML profile inference to each method graph just before encoding, reading features already
 * stored in the current node feature provider. When an inference model is present, it first infers
 * control-split profiles, passing the clamping option. Then, if guards are enabled, it runs either
 * the GNN or the XGBoost guard phase with the same three thresholds. Whether or not a model
 * exists, the provider is then told the graph is finished under its id, and this must come after
 * every ML phase for the graph.
 */
package com.oracle.svm.enterprise.hosted.ml.policies;

import com.oracle.graal.compiler.enterprise.ml.phases.ExtractGraphMLFeaturesBasePhase;
import com.oracle.svm.core.util.VMError;
import com.oracle.svm.enterprise.hosted.ml.features.provider.MLProfileInferenceFeature;
import com.oracle.svm.enterprise.hosted.ml.features.provider.NodeFeatureProvider;
import com.oracle.svm.enterprise.hosted.ml.phases.GuardGNNProfileInferencePhase;
import com.oracle.svm.enterprise.hosted.ml.phases.GuardXGBoostProfileInferencePhase;
import com.oracle.svm.enterprise.hosted.ml.phases.InferControlSplitProfilesPhase;
import com.oracle.svm.hosted.code.CompileQueue;
import com.oracle.svm.hosted.meta.HostedMethod;
import com.oracle.svm.hosted.meta.HostedUniverse;

import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.phases.tiers.HighTierContext;

/**
 * This policy instantiates and schedules the ML profile inference phase(s).
 */
public class ProfileInferencePolicy extends CompileQueue.Policy {
    public ProfileInferencePolicy(HostedUniverse universe) {
        super(universe);
    }

    @Override
    public void beforeEncode(HostedMethod method, StructuredGraph graph, HighTierContext context) {
        // The id is read before any phase runs and is used at the end to close this graph's entry
        // in the provider.
        String id = ExtractGraphMLFeaturesBasePhase.getGraphId(graph);
        NodeFeatureProvider provider = NodeFeatureProvider.current();
        VMError.guarantee(provider != null, "To run the ML profile inference, profile inference features must be extracted.");
        // Apply inference model.
        if (MLProfileInferenceFeature.hasInferenceModel()) {
            // Guards run only after this inference step, and only when the guard option is set.
            new InferControlSplitProfilesPhase(provider, MLProfileInferenceFeature.Options.ClampMLInferredProfiles.getValue()).apply(graph, context);
            if (MLProfileInferenceFeature.Options.MLProfileInferenceGuards.getValue()) {
                // The guard variant follows the same model choice as feature extraction. Both
                // variants take the minimum loop probability, maximum conditional exit probability
                // and minimum conditional estimated assembly thresholds in that order.
                if (MLProfileInferenceFeature.useGnnModel()) {
                    new GuardGNNProfileInferencePhase(provider,
                            MLProfileInferenceFeature.Options.GuardMinLoopProbability.getValue(),
                            MLProfileInferenceFeature.Options.GuardMaxCondExitProbability.getValue(),
                            MLProfileInferenceFeature.Options.GuardMinCondEstimatedAssembly.getValue()).apply(graph, context);
                } else {
                    new GuardXGBoostProfileInferencePhase(provider,
                            MLProfileInferenceFeature.Options.GuardMinLoopProbability.getValue(),
                            MLProfileInferenceFeature.Options.GuardMaxCondExitProbability.getValue(),
                            MLProfileInferenceFeature.Options.GuardMinCondEstimatedAssembly.getValue()).apply(graph, context);
                }
            }
        }

        // Called once all ML phases have run.
        provider.finish(id);
    }
}
