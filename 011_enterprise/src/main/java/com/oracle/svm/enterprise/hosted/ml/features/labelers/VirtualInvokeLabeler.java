/*
 * Labels indirect call sites with the callee distribution from a PGO virtual-invoke profile. It
 * selects every method call target whose invoke kind is indirect and finds each one's feature
 * entry. It then merges the node's type profile with the PGO profile, maps the profiled types to
 * callee methods, and records each callee with its probability on the features.
 */
package com.oracle.svm.enterprise.hosted.ml.features.labelers;

import com.oracle.graal.compiler.enterprise.ml.features.NodeFeatures;
import com.oracle.graal.compiler.enterprise.ml.features.provider.FeatureProvider;
import com.oracle.graal.compiler.enterprise.ml.features.provider.MethodFeatures;
import com.oracle.graal.pointsto.meta.AnalysisMethod;
import com.oracle.svm.enterprise.hosted.ml.features.VirtualInvokeFeatures;
import com.oracle.svm.enterprise.hosted.ml.phases.ExtractInvokeFeaturesPhase;
import com.oracle.svm.enterprise.hosted.pgo.ProfileTypes;
import com.oracle.svm.enterprise.hosted.pgo.phases.PGOApplyProfilesPhase;
import com.oracle.svm.enterprise.hosted.pgo.profiles.PGOProfilesLookup;
import com.oracle.svm.hosted.meta.HostedMethod;
import com.oracle.svm.hosted.meta.HostedUniverse;

import java.util.List;

import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.graph.NodeSourcePosition;
import jdk.graal.compiler.graph.iterators.FilteredNodeIterable;
import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.nodes.java.MethodCallTargetNode;

import org.graalvm.collections.EconomicMap;
import org.graalvm.collections.Equivalence;

public class VirtualInvokeLabeler extends ProfileLabeler<Node, NodeFeatures> {
    public VirtualInvokeLabeler(StructuredGraph graph, PGOProfilesLookup profiles, NodeSourcePosition position, HostedUniverse universe) {
        super(graph, profiles, position, universe);
    }

    @Override
    public void label(String methodKey, FeatureProvider<Node, ? extends NodeFeatures> featureStore) {
        // Direct calls are excluded because they have a single target.
        var callTargets = graph.getNodes(MethodCallTargetNode.TYPE).filter(node -> ((MethodCallTargetNode) node).invokeKind().isIndirect());
        labelNodes(callTargets, featureStore.forMethod(methodKey));
    }

    private void labelNodes(FilteredNodeIterable<MethodCallTargetNode> callTargets, MethodFeatures<Node, ? extends NodeFeatures> featureStore) {
        for (var node : callTargets) {
            // The cast requires the stored features for these nodes to be VirtualInvokeFeatures.
            featureStore.find(node).ifPresent(f -> labelNode(node, (VirtualInvokeFeatures) f));
        }
    }

    private void labelNode(MethodCallTargetNode node, VirtualInvokeFeatures features) {
        // The cast requires the call target to be a hosted method.
        var method = ((HostedMethod) node.targetMethod());
        // Unlike ControlSplitLabeler, this passes the labeler's own position as caller context, so
        // the lookup is made relative to the position given at construction.
        var callerMethodProfile = PGOApplyProfilesPhase.createPointContext(node.getNodeSourcePosition(), position);
        var pgoProfile = profiles.getVirtualInvokeProfile(callerMethodProfile);
        // Starts empty; when no profile is found, this empty map is still stored as the label.
        EconomicMap<AnalysisMethod, Double> label = EconomicMap.create(Equivalence.DEFAULT);
        if (pgoProfile.isPresent()) {
            var profile = ProfileTypes.mergeTypeProfile(node.getTypeProfile(), pgoProfile, universe, true);
            var callees = ExtractInvokeFeaturesPhase.profiledCallees(profile, method);
            // Call sites where not every profiled callee could be found are skipped.
            if (callees.contains(null)) {
                // Returning here leaves the features with no label at all, unlike the no-profile
                // case, which stores an empty one.
                return;
            }
            List<Double> typeProbabilities = ExtractInvokeFeaturesPhase.profiledProbabilities(profile);
            // Callees and probabilities are paired by position, so entry i of each list must
            // describe the same profiled type.
            assert callees.size() == typeProbabilities.size();
            for (int i = 0; i < callees.size(); i++) {
                label.put(callees.get(i), typeProbabilities.get(i));
            }
        }
        features.label(label);
    }
}
