/*
 * Before each compiled graph is encoded, labels its extracted control split features from the PGO
 * profiles by running ControlSplitLabeler against the control split provider. The graph
 * description serves as the graph name for labeling. A missing feature-provider singleton, or any
 * IllegalStateException from labeling, is passed to ProfileInferenceFeature's handler.
 */
package com.oracle.svm.enterprise.hosted.ml.policies;

import com.oracle.svm.enterprise.hosted.ml.features.labelers.ControlSplitLabeler;
import com.oracle.svm.enterprise.hosted.ml.features.provider.DebugFormat;
import com.oracle.svm.enterprise.hosted.ml.features.provider.FeatureProviders;
import com.oracle.svm.enterprise.hosted.ml.features.provider.ProfileInferenceFeature;
import com.oracle.svm.enterprise.hosted.pgo.profiles.PGOProfilesLookup;
import com.oracle.svm.hosted.code.CompileQueue;
import com.oracle.svm.hosted.meta.HostedMethod;
import com.oracle.svm.hosted.meta.HostedUniverse;

import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.phases.tiers.HighTierContext;

/**
 * For training the underlying ML models, features are labeled with all the necessary ground truth values.
 */
public class FeatureLabelingPolicy extends CompileQueue.Policy {

    /**
     * Construct a new policy for the given universe.
     */
    public FeatureLabelingPolicy(HostedUniverse universe) {
        super(universe);
    }

    /**
     * Labels the control split features of the graph.
     */
    @Override
    public void beforeEncode(HostedMethod method, StructuredGraph graph, HighTierContext context) {
        class FeaturesLabeler {
            void runForControlSplits(String graphName) {
                // Fetched before the try block, so a failure of the profile lookup itself bypasses
                // the handler below.
                PGOProfilesLookup profilesLookup = PGOProfilesLookup.singleton();
                FeatureProviders featureProviders;
                try {
                    featureProviders = FeatureProviders.getInstance();
                    if (featureProviders != null) {
                        com.oracle.graal.compiler.enterprise.ml.features.provider.d featureProvider = featureProviders.getControlSplitProvider();
                        // The labeler gets the graph, the profile lookup, null as its third
                        // argument and the universe passed to the superclass constructor.
                        new ControlSplitLabeler(graph, profilesLookup, null, universe).labelGraph(graphName, featureProvider);
                    } else {
                        throw new IllegalStateException("To label the graph ML features, they must be extracted.");
                    }
                } catch (IllegalStateException t) {
                    // Other exception types raised while labeling propagate out of beforeEncode.
                    ProfileInferenceFeature.handleMLProfileInferenceThrowable(t, "Cannot label control split features.", true);
                }
            }
        }

        // Computed once per graph, outside the labeler's try block.
        String graphName = DebugFormat.describeGraph(graph);
        new FeaturesLabeler().runForControlSplits(graphName);
    }
}
