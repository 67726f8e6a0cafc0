/*
 * Extracts ML features from a method's graph just before the compile queue encodes it.
 * beforeEncode fetches the shared MLFeaturesProvider, takes its control-split provider and runs
 * one extraction phase over the graph with it. The phase is chosen by the GNN model setting. A
 * missing provider raises IllegalStateException, which is caught and passed to
 * ProfileInferenceFeature's handler instead of leaving beforeEncode.
 */
package com.oracle.svm.enterprise.hosted.ml.policies;

import com.oracle.graal.compiler.enterprise.ml.features.GraphMLFeatures;
import com.oracle.graal.compiler.enterprise.ml.features.provider.GraphMLFeaturesProvider;
import com.oracle.svm.enterprise.hosted.ml.features.provider.MLFeaturesProvider;
import com.oracle.svm.enterprise.hosted.ml.features.provider.ProfileInferenceFeature;
import com.oracle.svm.enterprise.hosted.ml.phases.ExtractBlockFeaturesPhase;
import com.oracle.svm.enterprise.hosted.ml.phases.ExtractControlSplitFeaturesPhase;
import com.oracle.svm.hosted.code.CompileQueue;
import com.oracle.svm.hosted.meta.HostedMethod;
import com.oracle.svm.hosted.meta.HostedUniverse;

import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.phases.tiers.HighTierContext;

public class FeatureExtractionPolicy extends CompileQueue.Policy {
    public FeatureExtractionPolicy(HostedUniverse universe) {
        super(universe);
    }

    @Override
    public void beforeEncode(HostedMethod method, StructuredGraph graph, HighTierContext context) {
        try {
            MLFeaturesProvider provider = MLFeaturesProvider.instance();
            // An absent provider is turned into an IllegalStateException so that it takes the same
            // handler path as other failures below.
            if (provider == null) {
                throw new IllegalStateException("To extract the graph features, profile inference provider must be instantiated.");
            }
            GraphMLFeaturesProvider<Node, GraphMLFeatures> controlSpitProvider = provider.getControlSplitProvider();
            // With the GNN setting the block-level extraction phase runs; with any other setting
            // the per-control-split phase runs. Both get the same provider.
            if (ProfileInferenceFeature.shouldUseGNNMLModel()) {
                new ExtractBlockFeaturesPhase(controlSpitProvider).apply(graph, context);
            } else {
                new ExtractControlSplitFeaturesPhase(controlSpitProvider).apply(graph, context);
            }
        } catch (IllegalStateException e) {
            // Only IllegalStateException is caught here; other exceptions from the phases
            // propagate to the compile queue.
            ProfileInferenceFeature.handleMLProfileInferenceThrowable(e, "Cannot instantiate control split feature extraction.", true);
        }
    }
}
