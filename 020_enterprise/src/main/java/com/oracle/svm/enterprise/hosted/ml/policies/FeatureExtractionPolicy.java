/*
 * Runs graph feature extraction on each method graph just before it is encoded, as a compile-queue
 * policy hook. The current node feature provider must already exist. Depending on whether the GNN
 * model is in use, one of two extraction phases runs, and both write their features into that
 * shared provider.
 */
package com.oracle.svm.enterprise.hosted.ml.policies;

import com.oracle.svm.core.util.VMError;
import com.oracle.svm.enterprise.hosted.ml.features.provider.MLProfileInferenceFeature;
import com.oracle.svm.enterprise.hosted.ml.features.provider.NodeFeatureProvider;
import com.oracle.svm.enterprise.hosted.ml.phases.ExtractBlockFeaturesPhase;
import com.oracle.svm.enterprise.hosted.ml.phases.ExtractControlSplitFeaturesPhase;
import com.oracle.svm.hosted.code.CompileQueue;
import com.oracle.svm.hosted.meta.HostedMethod;
import com.oracle.svm.hosted.meta.HostedUniverse;

import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.phases.tiers.HighTierContext;

/**
 * This policy instantiates and schedules the features extraction phase(s).
 */
public class FeatureExtractionPolicy extends CompileQueue.Policy {
    public FeatureExtractionPolicy(HostedUniverse universe) {
        super(universe);
    }

    @Override
    public void beforeEncode(HostedMethod method, StructuredGraph graph, HighTierContext context) {
        // The provider is looked up from shared state rather than passed in. If none is current,
        // the guarantee below fails with an error before any phase runs.
        NodeFeatureProvider provider = NodeFeatureProvider.current();
        VMError.guarantee(provider != null, "To extract the graph features, profile inference provider must be instantiated.");
        // Block-level features are extracted for the GNN model and control-split features
        // otherwise, so later inference must make the same model choice.
        if (MLProfileInferenceFeature.useGnnModel()) {
            new ExtractBlockFeaturesPhase(provider).apply(graph, context);
        } else {
            new ExtractControlSplitFeaturesPhase(provider).apply(graph, context);
        }
    }
}
