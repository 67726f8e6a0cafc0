/*
 * Shared base for labelers that attach profile-derived labels to extracted features. It only
 * stores what subclasses need: the graph being labeled, the profile lookup, the code positions
 * used when building profile search contexts, and the hosted universe.
 */
package com.oracle.svm.enterprise.hosted.ml.features.labelers;

import com.oracle.graal.compiler.enterprise.ml.features.Features;
import com.oracle.graal.compiler.enterprise.ml.features.labelers.Labeler;
import com.oracle.svm.enterprise.hosted.pgo.profiles.PGOProfilesLookup;
import com.oracle.svm.enterprise.profiling.metadata.codepositions.ProfilingHostedCodePosition;
import com.oracle.svm.hosted.meta.HostedUniverse;

import java.util.List;

import jdk.graal.compiler.nodes.StructuredGraph;

public abstract class AbstractLabeler<K, V extends Features> implements Labeler<K, V> {
    protected final StructuredGraph graph;
    protected final PGOProfilesLookup profilesLookup;
    protected final List<ProfilingHostedCodePosition> codePositions;
    protected final HostedUniverse universe;

    public AbstractLabeler(StructuredGraph graph, PGOProfilesLookup lookup, List<ProfilingHostedCodePosition> codePositions,
                           HostedUniverse universe) {
        this.graph = graph;
        this.profilesLookup = lookup;
        this.codePositions = codePositions;
        this.universe = universe;
    }
}
