/*
 * Holds the inputs that an ahead-of-time labeler needs to attach profile-based labels to graph ML
 * features: the graph to scan, the PGO profile lookup, an inlining context and the hosted
 * universe. All four are fixed at construction and read by subclasses.
 */
package com.oracle.svm.enterprise.hosted.ml.features.labelers;

import com.oracle.graal.compiler.enterprise.ml.features.GraphMLFeatures;
import com.oracle.graal.compiler.enterprise.ml.features.labelers.GraphMLFeaturesLabeler;
import com.oracle.svm.enterprise.hosted.pgo.profiles.PGOProfilesLookup;
import com.oracle.svm.hosted.meta.HostedUniverse;

import jdk.graal.compiler.graph.NodeSourcePosition;
import jdk.graal.compiler.nodes.StructuredGraph;

public abstract class GraphMLFeaturesAOTLabeler<K, V extends GraphMLFeatures> implements GraphMLFeaturesLabeler<K, V> {
    protected final StructuredGraph graph;
    protected final PGOProfilesLookup pgoProfiles;
    /**
     * Passed by the invoke labeler to createPointContext when it builds the position used for a
     * profile lookup.
     */
    protected final NodeSourcePosition inliningContext;
    protected final HostedUniverse hUniverse;

    public GraphMLFeaturesAOTLabeler(StructuredGraph graph, PGOProfilesLookup pgoProfiles, NodeSourcePosition inliningContext, HostedUniverse hUniverse) {
        this.graph = graph;
        this.pgoProfiles = pgoProfiles;
        this.inliningContext = inliningContext;
        this.hUniverse = hUniverse;
    }
}
