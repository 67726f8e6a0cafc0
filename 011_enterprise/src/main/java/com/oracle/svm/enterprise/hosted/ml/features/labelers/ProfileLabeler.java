/*
 * Shared base for labelers that derive labels from PGO profiles. It holds the graph being labeled,
 * the profile lookup, a source position and the hosted universe for subclasses.
 * VirtualInvokeLabeler uses the position as caller context in its profile lookup, while
 * ControlSplitLabeler passes null instead.
 */
package com.oracle.svm.enterprise.hosted.ml.features.labelers;

import com.oracle.graal.compiler.enterprise.ml.features.NodeFeatures;
import com.oracle.graal.compiler.enterprise.ml.features.labelers.Labeler;
import com.oracle.svm.enterprise.hosted.pgo.profiles.PGOProfilesLookup;
import com.oracle.svm.hosted.meta.HostedUniverse;

import jdk.graal.compiler.graph.NodeSourcePosition;
import jdk.graal.compiler.nodes.StructuredGraph;

public abstract class ProfileLabeler<K, V extends NodeFeatures> implements Labeler<K, V> {
    protected final StructuredGraph graph;
    protected final PGOProfilesLookup profiles;
    protected final NodeSourcePosition position;
    protected final HostedUniverse universe;

    public ProfileLabeler(StructuredGraph graph, PGOProfilesLookup profiles, NodeSourcePosition position, HostedUniverse universe) {
        this.graph = graph;
        this.profiles = profiles;
        this.position = position;
        this.universe = universe;
    }
}
