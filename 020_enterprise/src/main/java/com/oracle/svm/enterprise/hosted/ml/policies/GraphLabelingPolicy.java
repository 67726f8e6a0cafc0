/*
 * Labels the ML features of each method graph just before encoding, using profiles found through
 * the PGO profiles lookup. The labels are tied to features recorded earlier in the current node
 * feature provider under the graph's id. Extraction therefore has to have run first and left a
 * provider in place.
 */
package com.oracle.svm.enterprise.hosted.ml.policies;

import com.oracle.graal.compiler.enterprise.ml.phases.ExtractGraphMLFeaturesBasePhase;
import com.oracle.svm.core.util.VMError;
import com.oracle.svm.enterprise.hosted.ml.features.labelers.BranchLabeler;
import com.oracle.svm.enterprise.hosted.ml.features.provider.NodeFeatureProvider;
import com.oracle.svm.enterprise.hosted.pgo.profiles.PGOProfilesLookup;
import com.oracle.svm.hosted.code.CompileQueue;
import com.oracle.svm.hosted.meta.HostedMethod;
import com.oracle.svm.hosted.meta.HostedUniverse;

import java.util.Collections;

import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.phases.tiers.HighTierContext;

/**
 * This policy instantiates and schedules the automatic labeling phase(s).
 */
public class GraphLabelingPolicy extends CompileQueue.Policy {
    public GraphLabelingPolicy(HostedUniverse universe) {
        super(universe);
    }

    @Override
    public void beforeEncode(HostedMethod method, StructuredGraph graph, HighTierContext context) {
        // This id keys the graph's entries in the provider, so it must match the id under which
        // the features were extracted.
        String id = ExtractGraphMLFeaturesBasePhase.getGraphId(graph);
        PGOProfilesLookup profilesLookup = PGOProfilesLookup.singleton();
        NodeFeatureProvider provider = NodeFeatureProvider.current();
        VMError.guarantee(provider != null, "To label the graph ML features, they must be extracted.");
        // The labeler receives the graph, the PGO lookup, an empty list and the hosted universe,
        // and labels this graph's entries in the provider under its id.
        new BranchLabeler(graph, profilesLookup, Collections.emptyList(), universe).label(id, provider);
    }
}
