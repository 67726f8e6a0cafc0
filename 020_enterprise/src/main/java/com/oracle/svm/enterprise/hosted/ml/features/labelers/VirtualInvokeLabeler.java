/*
 * Labels the virtual-invoke features of one graph with profiled target probabilities. label
 * selects the MethodCallTargetNodes whose invoke kind is indirect and finds each node's
 * VirtualInvokeFeatures in the provider's map for the method. It then looks up a virtual-invoke
 * profile at the node's position using the stored code positions. A found profile is combined with
 * the node's own type profile through ProfileUtils and resolved to target methods against the
 * node's target method. Each target's probability goes into a map that is handed to the feature's
 * label method.
 */
package com.oracle.svm.enterprise.hosted.ml.features.labelers;

import com.oracle.graal.compiler.enterprise.ml.features.Features;
import com.oracle.graal.compiler.enterprise.ml.features.provider.FeatureMap;
import com.oracle.graal.compiler.enterprise.ml.features.provider.FeaturesProvider;
import com.oracle.graal.pointsto.meta.AnalysisMethod;
import com.oracle.svm.enterprise.hosted.ml.features.VirtualInvokeFeatures;
import com.oracle.svm.enterprise.hosted.ml.phases.ExtractInvokeFeaturesPhase;
import com.oracle.svm.enterprise.hosted.pgo.ProfileUtils;
import com.oracle.svm.enterprise.hosted.pgo.phases.PGOApplyProfilesPhase;
import com.oracle.svm.enterprise.hosted.pgo.profiles.PGOProfilesLookup;
import com.oracle.svm.enterprise.profiling.metadata.codepositions.ProfilingHostedCodePosition;
import com.oracle.svm.hosted.meta.HostedMethod;
import com.oracle.svm.hosted.meta.HostedUniverse;

import java.util.List;

import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.graph.iterators.FilteredNodeIterable;
import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.nodes.java.MethodCallTargetNode;
import jdk.vm.ci.meta.JavaTypeProfile;

import org.graalvm.collections.EconomicMap;
import org.graalvm.collections.Equivalence;

public class VirtualInvokeLabeler extends AbstractLabeler<Node, Features> {
    public VirtualInvokeLabeler(StructuredGraph graph, PGOProfilesLookup profiles, List<ProfilingHostedCodePosition> locations,
                                HostedUniverse universe) {
        super(graph, profiles, locations, universe);
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    @Override
    public void label(final String methodName, final FeaturesProvider<Node, Features> provider) {
        labelInvokes(graph.getNodes(MethodCallTargetNode.TYPE).filter(node -> ((MethodCallTargetNode) node).invokeKind().isIndirect()),
                     provider.getFeatureMap(methodName));
    }

    @SuppressWarnings({"unchecked","rawtypes"})
    private void labelInvokes(final FilteredNodeIterable<MethodCallTargetNode> invokeNodes,
                              final FeatureMap<Node, Features> errorDescriptors) {
        for (final MethodCallTargetNode invokeNode : invokeNodes) {
            // Nodes without features are skipped, and each feature found is cast to
            // VirtualInvokeFeatures.
            errorDescriptors.lookup(invokeNode).ifPresent(descriptor -> labelInvoke(invokeNode, (VirtualInvokeFeatures) descriptor));
        }
    }

    private void labelInvoke(final MethodCallTargetNode invokeNode, VirtualInvokeFeatures features) {
        HostedMethod hostedCaller = (HostedMethod) invokeNode.targetMethod();
        final var search = PGOApplyProfilesPhase.createPointContext(invokeNode.getNodeSourcePosition(), codePositions);
        final var profiledInvoke = profilesLookup.getVirtualInvokeProfile(search);
        // The map starts empty, so a site without a profile is still labeled, with an empty map
        // that hasLabel reports as unlabeled.
        EconomicMap<AnalysisMethod, Double> methodProbabilities = EconomicMap.create(Equivalence.DEFAULT);
        if (profiledInvoke.isPresent()) {
            JavaTypeProfile profile = ProfileUtils.buildTypeProfile(invokeNode.getTypeProfile(), profiledInvoke, universe);
            final var profiledMethods = ExtractInvokeFeaturesPhase.resolveProfiledMethods(profile, hostedCaller);
            // If any profiled entry resolves to null, label is not called, and the feature keeps
            // its earlier label, which is null after construction.
            if (profiledMethods.contains(null)) {
                return;
            } else {
                // Index t pairs profiledMethods with profiledProbabilities, and the assert checks
                // that the sizes match. For example, targets [A, B] with probabilities [0.9, 0.1]
                // give A -> 0.9 and B -> 0.1.
                List<Double> profiledProbabilities  = ExtractInvokeFeaturesPhase.probabilitiesOf(profile);
                assert profiledMethods.size() == profiledProbabilities.size();
                for (int t = 0; t < profiledMethods.size(); t ++) {
                    // If a target appears twice, the map keeps its last probability.
                    methodProbabilities.put((AnalysisMethod) profiledMethods.get(t), profiledProbabilities.get(t));
                }
            }
        }
        features.label(methodProbabilities);
    }
}
