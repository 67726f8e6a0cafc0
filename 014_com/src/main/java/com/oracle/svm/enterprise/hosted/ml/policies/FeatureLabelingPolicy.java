/*
 * Labels a graph's control-split features with PGO profile data, so a model can be trained to
 * predict those profiles from the features. beforeEncode computes the graph's ID and gets the PGO
 * profiles lookup singleton. It passes both, the control-split provider and the inherited universe
 * to a ControlSplitFeaturesAOTLabeler. Features must already be in the MLFeaturesProvider, and an
 * absent provider is routed to ProfileInferenceFeature's handler.
 */
package com.oracle.svm.enterprise.hosted.ml.policies;

import com.oracle.graal.compiler.enterprise.ml.features.GraphMLFeatures;
import com.oracle.graal.compiler.enterprise.ml.features.provider.GraphMLFeaturesProvider;
import com.oracle.svm.enterprise.hosted.ml.features.labelers.ControlSplitFeaturesAOTLabeler;
import com.oracle.svm.enterprise.hosted.ml.features.provider.MLFeaturesProvider;
import com.oracle.svm.enterprise.hosted.ml.features.provider.MLIDProvider;
import com.oracle.svm.enterprise.hosted.ml.features.provider.ProfileInferenceFeature;
import com.oracle.svm.enterprise.hosted.pgo.profiles.PGOProfilesLookup;
import com.oracle.svm.hosted.code.CompileQueue;
import com.oracle.svm.hosted.meta.HostedMethod;
import com.oracle.svm.hosted.meta.HostedUniverse;

import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.phases.tiers.HighTierContext;

/**
 * Assigns labels based on the PGO profiles to each feature. This enables training a model to
 * predict the PGO profiles using the collected features.
 */
public class FeatureLabelingPolicy extends CompileQueue.Policy {

    public FeatureLabelingPolicy(HostedUniverse universe) {
        super(universe);
    }

    @Override
    public void beforeEncode(HostedMethod method, StructuredGraph graph, HighTierContext context) {
        // The graph ID is computed outside the try, so a failure here is not routed to the handler
        // below.
        var graphId = MLIDProvider.getGraphID(graph);

        PGOProfilesLookup pgoProfiles = PGOProfilesLookup.singleton();

        try {
            MLFeaturesProvider provider = MLFeaturesProvider.instance();
            if (provider == null) {
                throw new IllegalStateException("To label the graph ML features, they must be extracted.");
            }

            GraphMLFeaturesProvider<Node, GraphMLFeatures> controlSplitProvider = provider.getControlSplitProvider();
            // The labeler gets null as its third argument. Labels are stored under graphId through
            // the same provider that the extraction phases used.
            new ControlSplitFeaturesAOTLabeler(graph, pgoProfiles, null, universe).label(graphId, controlSplitProvider);
        } catch (IllegalStateException e) {
            ProfileInferenceFeature.handleMLProfileInferenceThrowable(e, "Cannot label control split features.", true);
        }
    }
}
