/*
 * Gathers features for every indirect method call in a graph whose call target carries a static
 * type profile. For each such call, it resolves the concrete target of every profiled type and
 * decodes each target's analyzed graph into a node-class histogram. It pairs these histograms with
 * a histogram of the caller graph and the profiled type probabilities. The result goes into the
 * feature sink under the caller graph id and the call target node. A call is skipped when it has
 * no profile or when some profiled type resolves no concrete method.
 */
package com.oracle.svm.enterprise.hosted.ml.phases;

import com.oracle.graal.compiler.enterprise.ml.features.NodeFeatures;
import com.oracle.graal.compiler.enterprise.ml.features.provider.FeatureSink;
import com.oracle.graal.compiler.enterprise.ml.phases.ExtractGraphMLFeaturesBasePhase;
import com.oracle.graal.pointsto.meta.AnalysisMethod;
import com.oracle.svm.core.nodes.SubstrateMethodCallTargetNode;
import com.oracle.svm.enterprise.hosted.ml.features.VirtualInvokeFeatures;
import com.oracle.svm.hosted.meta.HostedMethod;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import jdk.vm.ci.meta.AbstractProfiledItem;
import jdk.vm.ci.meta.JavaTypeProfile;
import jdk.vm.ci.meta.ResolvedJavaMethod;

import org.graalvm.collections.EconomicMap;
import org.graalvm.collections.Equivalence;
import jdk.graal.compiler.debug.DebugContext;
import jdk.graal.compiler.debug.GraalError;
import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.nodes.CallTargetNode;
import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.nodes.java.MethodCallTargetNode;
import jdk.graal.compiler.nodes.spi.CoreProviders;

public class ExtractInvokeFeaturesPhase
        extends ExtractGraphMLFeaturesBasePhase<Node, NodeFeatures> {

    private final DebugContext debugContext;

    public ExtractInvokeFeaturesPhase(FeatureSink<Node, NodeFeatures> featureProvider, DebugContext debugContext) {
        super(featureProvider);
        this.debugContext = debugContext;
    }

    @Override
    protected void run(StructuredGraph graph, CoreProviders context) {
        // Only call targets whose invoke kind is indirect reach addInvokeFeatures; direct calls
        // get no features.
        for (Node n : graph.getNodes(MethodCallTargetNode.TYPE)
                .filter(node -> ((MethodCallTargetNode) node).invokeKind().isIndirect())) {
            addInvokeFeatures((MethodCallTargetNode) n, graph);
        }
    }

    private void addInvokeFeatures(MethodCallTargetNode indirectTarget, StructuredGraph graph) {
        // Checking the class first means a call target of another class fails with a guarantee
        // error instead of a ClassCastException.
        GraalError.guarantee(indirectTarget instanceof SubstrateMethodCallTargetNode,
                "Fatal Error: expecting substrate implementation.");
        JavaTypeProfile typeProfile = ((SubstrateMethodCallTargetNode) indirectTarget).getStaticTypeProfile();
        // Without a static type profile there are no candidate targets, so the call gets no
        // features.
        if (typeProfile == null) {
            return;
        }
        HostedMethod targetMethod = (HostedMethod) indirectTarget.targetMethod();
        List<AnalysisMethod> resolvedTargets = resolveTargetMethods(typeProfile, targetMethod);
        // resolveTargetMethods puts null in place of any profiled type that has no concrete
        // method, and a single null drops the whole call.
        if (resolvedTargets.contains(null)) {
            return;
        }

        CallTargetNode.InvokeKind invokeKind = indirectTarget.invokeKind();
        GraalError.guarantee(invokeKind.isIndirect(), "Fatal Error: must extract virtual call features.");

        // The caller histogram covers every node of the graph and is rebuilt for each indirect
        // call in the same graph.
        EconomicMap<Class<? extends Node>, Integer> histogram =
                ExtractGraphMLFeaturesBasePhase.createNodeHistogram(graph.getNodes());
        List<EconomicMap<Class<? extends Node>, Integer>> targetHistograms =
                decodeTargetGraphFeatures(resolvedTargets, debugContext);
        List<Double> probabilities = getProbabilities(typeProfile);
        // All profiled probabilities must be equal. For example, three types at 1/3 each pass,
        // while 0.5 and 0.25 fail. An empty profile gives zero distinct values and fails as well.
        GraalError.guarantee(probabilities.stream().distinct().count() == 1,
                "Fatal Error: invalid statically analysed probabilities");

        VirtualInvokeFeatures invokeFeatures = new VirtualInvokeFeatures(indirectTarget, targetMethod.getWrapped(),
                invokeKind, histogram, resolvedTargets, targetHistograms, probabilities);
        featureSink.addFeatures(Long.toString(graph.graphId()), indirectTarget, invokeFeatures);
    }

    public static List<Double> getProbabilities(JavaTypeProfile typeProfile) {
        // Probabilities come in the profile's type order, the same order resolveTargetMethods
        // uses.
        return Arrays.stream(typeProfile.getTypes())
                .map(AbstractProfiledItem::getProbability)
                .collect(Collectors.toList());
    }

    public static List<AnalysisMethod> resolveTargetMethods(JavaTypeProfile typeProfile, HostedMethod targetMethod) {
        // Each profiled type resolves the concrete implementation of the target method with no
        // caller type given. A hosted result is unwrapped to its analysis method, and a failed
        // lookup stays as null in its slot, so index i still matches profile type i.
        List<ResolvedJavaMethod> hostedResolvedTargets = Arrays.stream(typeProfile.getTypes())
                .map(profiledType -> profiledType.getType().resolveConcreteMethod(targetMethod, null))
                .collect(Collectors.toList());
        List<AnalysisMethod> resolvedTargets = new ArrayList<>();
        for (ResolvedJavaMethod internalTargetMethod : hostedResolvedTargets) {
            AnalysisMethod resolvedTarget = null;
            if (internalTargetMethod != null) {
                assert internalTargetMethod instanceof HostedMethod;
                resolvedTarget = ((HostedMethod) internalTargetMethod).getWrapped();
            }
            resolvedTargets.add(resolvedTarget);
        }
        return resolvedTargets;
    }

    private static List<EconomicMap<Class<? extends Node>, Integer>> decodeTargetGraphFeatures(List<AnalysisMethod> targetMethods,
                                                                                               DebugContext debugContext) {
        List<EconomicMap<Class<? extends Node>, Integer>> histograms = new ArrayList<>();
        for (AnalysisMethod targetMethod : targetMethods) {
            // If a target's graph cannot be decoded, because decoding returns null or throws, the
            // target gets an empty identity-keyed histogram. This keeps exactly one histogram per
            // target.
            EconomicMap<Class<? extends Node>, Integer> histogram = EconomicMap.create(Equivalence.IDENTITY);
            StructuredGraph targetGraph = null;
            try {
                targetGraph = targetMethod.decodeAnalyzedGraph(debugContext, null);
            } catch (Throwable t) {
            }
            if (targetGraph != null) {
                histogram = ExtractGraphMLFeaturesBasePhase.createNodeHistogram(targetGraph.getNodes());
            }
            histograms.add(histogram);
        }
        return histograms;
    }
}
