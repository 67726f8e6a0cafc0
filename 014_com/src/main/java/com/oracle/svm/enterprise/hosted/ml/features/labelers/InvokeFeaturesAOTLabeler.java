/*
 * Labels the features of indirect calls in a graph with the probability of each target method,
 * taken from a PGO virtual-invoke profile. label selects the call targets whose invoke kind is
 * indirect and passes them, with the container for the given id, to labelInvokes. labelInvokes
 * labels only the targets that already have features in that container. labelInvoke builds a point
 * context from the call's source position and the inlining context, looks up the profiled receiver
 * types, turns them into a type profile and maps each method to its probability.
 */
package com.oracle.svm.enterprise.hosted.ml.features.labelers;

import com.oracle.graal.compiler.enterprise.ml.features.GraphMLFeatures;
import com.oracle.graal.compiler.enterprise.ml.features.provider.GraphMLFeaturesContainer;
import com.oracle.graal.compiler.enterprise.ml.features.provider.GraphMLFeaturesProducer;
import com.oracle.graal.pointsto.meta.AnalysisMethod;
import com.oracle.graal.pointsto.meta.AnalysisType;
import com.oracle.svm.enterprise.hosted.ml.features.VirtualInvokeFeatures;
import com.oracle.svm.enterprise.hosted.ml.phases.ExtractInvokeFeaturesPhase;
import com.oracle.svm.enterprise.hosted.pgo.ProfileUtils;
import com.oracle.svm.enterprise.hosted.pgo.phases.PGOApplyProfilesPhase;
import com.oracle.svm.enterprise.hosted.pgo.profiles.PGOProfilesLookup;
import com.oracle.svm.hosted.meta.HostedMethod;
import com.oracle.svm.hosted.meta.HostedUniverse;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.graph.NodeSourcePosition;
import jdk.graal.compiler.graph.iterators.FilteredNodeIterable;
import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.nodes.java.MethodCallTargetNode;
import jdk.vm.ci.meta.JavaTypeProfile;

import org.graalvm.collections.EconomicMap;
import org.graalvm.collections.Equivalence;

public class InvokeFeaturesAOTLabeler extends GraphMLFeaturesAOTLabeler<Node, GraphMLFeatures> {
    public InvokeFeaturesAOTLabeler(StructuredGraph graph, PGOProfilesLookup pgoProfiles, NodeSourcePosition inliningContext, HostedUniverse hUniverse) {
        super(graph, pgoProfiles, inliningContext, hUniverse);
    }

    @Override
    public void label(String id, GraphMLFeaturesProducer<Node, ? extends GraphMLFeatures> producer) {
        // Only call targets whose invoke kind is indirect are labeled; the cast is needed because
        // the filter receives plain nodes.
        FilteredNodeIterable<MethodCallTargetNode> callTargets = graph.getNodes(MethodCallTargetNode.TYPE).filter(node -> ((MethodCallTargetNode) node).invokeKind().isIndirect());
        labelInvokes(callTargets, producer.getContainer(id));
    }

    private void labelInvokes(FilteredNodeIterable<MethodCallTargetNode> invokes, GraphMLFeaturesContainer<Node, ? extends GraphMLFeatures> container) {
        for (MethodCallTargetNode invoke : invokes) {
            Optional<? extends GraphMLFeatures> features = container.get(invoke);
            // Nodes without an entry in the container are skipped; the cast assumes that every
            // feature stored for an indirect call target is a VirtualInvokeFeatures.
            features.ifPresent(invFeatures -> labelInvoke(invoke, (VirtualInvokeFeatures) invFeatures));
        }
    }

    private void labelInvoke(MethodCallTargetNode invoke, VirtualInvokeFeatures features) {
        HostedMethod originHostedMethod = (HostedMethod) invoke.targetMethod();
        // try to find the invoke profile based on the supplied context and label the features
        NodeSourcePosition context = PGOApplyProfilesPhase.createPointContext(invoke.getNodeSourcePosition(), inliningContext);
        Optional<Map<AnalysisType, Long>> typeOccurrences = pgoProfiles.getVirtualInvokeProfile(context);
        EconomicMap<AnalysisMethod, Double> label = EconomicMap.create(Equivalence.DEFAULT);
        if (typeOccurrences.isPresent()) {
            // Builds the type profile behind the label from the node's own type profile, the
            // profiled type counts and the hosted universe.
            JavaTypeProfile profiledProfile = ProfileUtils.buildTypeProfile(invoke.getTypeProfile(), typeOccurrences, hUniverse);

            List<AnalysisMethod> profiledMethods = ExtractInvokeFeaturesPhase.getMethods(profiledProfile, originHostedMethod);
            /*
             * If a receiver's method could not be resolved, omit labelling rather than use a 'null' label.
             */
            if (profiledMethods.contains(null)) {
                // Returning here leaves the features without any label, unlike the no-profile
                // case, which still sets an empty label below.
                return;
            }

            List<Double> profiledProbabilities = ExtractInvokeFeaturesPhase.getProbabilities(profiledProfile);
            // Methods and probabilities are paired by index, so both lists must have the same
            // length and order.
            assert profiledMethods.size() == profiledProbabilities.size();
            for (int i = 0; i < profiledMethods.size(); i++) {
                label.put(profiledMethods.get(i), profiledProbabilities.get(i));
            }
        }
        features.label(label);
    }
}
