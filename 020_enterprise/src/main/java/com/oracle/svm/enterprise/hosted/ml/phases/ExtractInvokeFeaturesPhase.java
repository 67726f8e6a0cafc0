/*
 * Records features for each indirect call in a graph whose target node carries a static type
 * profile. For each such call, the profiled receiver types are resolved to their concrete
 * implementations, and the call is skipped when any type has none. The caller graph's node
 * histogram, one node histogram per target's analysed graph, and the per-type probabilities are
 * bundled into VirtualInvokeFeatures and recorded under the graph's id. The target list, target
 * histograms and probabilities all follow the order of the profile's types, so index i refers to
 * the same receiver type in all three.
 */
package com.oracle.svm.enterprise.hosted.ml.phases;

import com.oracle.graal.compiler.enterprise.ml.features.MLFeatures;
import com.oracle.graal.compiler.enterprise.ml.features.provider.FeatureRecorder;
import com.oracle.graal.compiler.enterprise.ml.phases.ExtractGraphMLFeaturesBasePhase;
import com.oracle.graal.pointsto.meta.AnalysisMethod;
import com.oracle.svm.core.nodes.SubstrateMethodCallTargetNode;
import com.oracle.svm.enterprise.hosted.ml.features.VirtualInvokeFeatures;
import com.oracle.svm.hosted.meta.HostedMethod;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import jdk.graal.compiler.debug.DebugContext;
import jdk.graal.compiler.debug.GraalError;
import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.nodes.CallTargetNode;
import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.nodes.java.MethodCallTargetNode;
import jdk.graal.compiler.nodes.spi.CoreProviders;
import jdk.vm.ci.meta.AbstractProfiledItem;
import jdk.vm.ci.meta.JavaTypeProfile;
import jdk.vm.ci.meta.ResolvedJavaMethod;

import org.graalvm.collections.EconomicMap;
import org.graalvm.collections.Equivalence;

public class ExtractInvokeFeaturesPhase extends ExtractGraphMLFeaturesBasePhase<Node, MLFeatures> {

    /**
     * Within this class it is used only to decode the analysed graphs of call targets, never for
     * the graph being processed.
     */
    private final DebugContext debugContext;

    public ExtractInvokeFeaturesPhase(FeatureRecorder<Node, MLFeatures> cDataProvider, DebugContext debugContext) {
        super(cDataProvider);
        this.debugContext = debugContext;
    }

    @Override
    protected void run(StructuredGraph graph, CoreProviders context) {
        // Only indirect call targets are visited, so direct calls get no features.
        graph.getNodes(MethodCallTargetNode.TYPE).filter(node -> node.invokeKind().isIndirect())
                        .forEach(invoke -> extractVirtualCallFeatures(invoke, graph));
    }

    private void extractVirtualCallFeatures(MethodCallTargetNode target, StructuredGraph graph) {
        // The static type profile is read from the Substrate call target node, so any other node
        // class raises a GraalError here.
        GraalError.guarantee(target instanceof SubstrateMethodCallTargetNode, "Fatal Error: expecting substrate implementation.");

        JavaTypeProfile profile = ((SubstrateMethodCallTargetNode) target).getStaticTypeProfile();
        // Calls without a static type profile are left unrecorded.
        if (profile != null) {
            HostedMethod callTarget = (HostedMethod) target.targetMethod();
            List<AnalysisMethod> profileTargets = resolveProfiledMethods(profile, callTarget);
            // A null entry means some profiled type has no concrete implementation of the target,
            // and the whole call is then skipped instead of being recorded with a gap.
            if (profileTargets.contains(null)) {
                return;
            }
            CallTargetNode.InvokeKind invokeKind = target.invokeKind();
            GraalError.guarantee(invokeKind.isIndirect(), "Fatal Error: must extract virtual call features.");
            // The histogram covers every node in the caller graph, not only the nodes around this
            // call.
            EconomicMap<Class<? extends Node>, Integer> nodeFeatures = nodeHistogram(graph.getNodes());
            List<EconomicMap<Class<? extends Node>, Integer>> profileGraphFeatures = extractTargetGraphFeatures(profileTargets, debugContext);
            // There is one probability per profiled type. For three types at 1/3 each, distinct()
            // yields one value and the check passes. A profile with no types yields zero distinct
            // values and fails the check.
            List<Double> probabilities = probabilitiesOf(profile);
            /*
             * All statically analysed virtual targets are expected to share the same probability.
             */
            GraalError.guarantee(probabilities.stream().distinct().count() == 1, "Fatal Error: invalid statically analysed probabilities");
            // callTarget.getWrapped() supplies the analysis-level method of the declared target,
            // matching the analysis methods held in profileTargets.
            VirtualInvokeFeatures features = new VirtualInvokeFeatures(target, callTarget.getWrapped(), invokeKind, nodeFeatures, profileTargets, profileGraphFeatures, probabilities);
            featureRecorder.record(graphId(graph), target, features);
        }
    }

    /**
     * The result keeps the order of profile.getTypes(), so the i-th probability belongs to the
     * i-th method returned by resolveProfiledMethods.
     */
    public static List<Double> probabilitiesOf(JavaTypeProfile profile) {
        Stream<Double> stream = Arrays.stream(profile.getTypes()).map(AbstractProfiledItem::getProbability);
        return stream.collect(Collectors.toList());
    }

    public static List<AnalysisMethod> resolveProfiledMethods(JavaTypeProfile profile, HostedMethod method) {
        // Resolves each profiled type's concrete implementation of the method without a caller
        // type. A type with no concrete implementation gives null.
        Stream<ResolvedJavaMethod> stream = Arrays.stream(profile.getTypes()).map(item -> item.getType().resolveConcreteMethod(method, null));
        List<ResolvedJavaMethod> methods = stream.collect(Collectors.toList());
        List<AnalysisMethod> resolved = new ArrayList<>();
        for (ResolvedJavaMethod currentRJM : methods) {
            AnalysisMethod currentAM = null;
            if (currentRJM != null) {
                // Hosted methods are unwrapped to analysis methods. Null entries stay in place, so
                // callers can detect unresolved types and positions stay aligned with the profile.
                assert currentRJM instanceof HostedMethod;
                currentAM = ((HostedMethod) currentRJM).getWrapped();
            }
            resolved.add(currentAM);
        }
        return resolved;
    }

    private static List<EconomicMap<Class<? extends Node>, Integer>> extractTargetGraphFeatures(List<AnalysisMethod> profileTargets, DebugContext debugContext) {
        List<EconomicMap<Class<? extends Node>, Integer>> profileGraphFeatures = new ArrayList<>();
        for (AnalysisMethod aMethod : profileTargets) {
            // The map starts empty, and the empty map is what gets stored when the target's
            // analysed graph cannot be decoded.
            EconomicMap<Class<? extends Node>, Integer> featureMap = EconomicMap.create(Equivalence.IDENTITY);
            StructuredGraph analysedGraph = null;
            try {
                // Any throwable from decoding is dropped, which leaves analysedGraph null and this
                // target's histogram empty while the other targets are still processed.
                analysedGraph = aMethod.decodeAnalyzedGraph(debugContext, null);
            } catch (Throwable t) {
            }
            if (analysedGraph != null) {
                featureMap = nodeHistogram(analysedGraph.getNodes());
            }
            profileGraphFeatures.add(featureMap);
        }
        return profileGraphFeatures;
    }
}
