/*
 * Extracts features for each indirect call in a graph from the type profile computed by static
 * analysis. For each call target it resolves the concrete callee for every profiled type. Only
 * when all of them resolve does it build three things: a node-class histogram of the calling
 * graph, one histogram per callee from its decoded analysed graph, and the per-type probabilities.
 * It then stores a VirtualInvokeFeatures record keyed by the graph ID and the call target node.
 * The debug context given to the constructor is used to decode the callee graphs.
 */
package com.oracle.svm.enterprise.hosted.ml.phases;

import com.oracle.graal.compiler.enterprise.ml.features.GraphMLFeatures;
import com.oracle.graal.compiler.enterprise.ml.features.provider.GraphMLFeaturesConsumer;
import com.oracle.graal.compiler.enterprise.ml.phases.ExtractGraphMLFeaturesBasePhase;
import com.oracle.graal.pointsto.meta.AnalysisMethod;
import com.oracle.svm.core.nodes.SubstrateMethodCallTargetNode;
import com.oracle.svm.enterprise.hosted.ml.features.VirtualInvokeFeatures;
import com.oracle.svm.enterprise.hosted.ml.features.provider.MLIDProvider;
import com.oracle.svm.hosted.meta.HostedMethod;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import jdk.graal.compiler.debug.DebugContext;
import jdk.graal.compiler.debug.GraalError;
import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.graph.iterators.FilteredNodeIterable;
import jdk.graal.compiler.nodes.CallTargetNode;
import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.nodes.java.MethodCallTargetNode;
import jdk.graal.compiler.nodes.spi.CoreProviders;
import jdk.vm.ci.meta.AbstractProfiledItem;
import jdk.vm.ci.meta.JavaTypeProfile;
import jdk.vm.ci.meta.ResolvedJavaMethod;

import org.graalvm.collections.EconomicMap;
import org.graalvm.collections.Equivalence;

/**
 * This phase generates {@link VirtualInvokeFeatures} for the indirect calls of a graph. The logic
 * of this phase is implemented inside {@link ExtractInvokeFeaturesPhase#run} and we do not need a
 * separate closure for graph traversal.
 */
public class ExtractInvokeFeaturesPhase extends ExtractGraphMLFeaturesBasePhase<Node, GraphMLFeatures> {

    /**
     * Used only when decoding callee analysed graphs in getGraphs.
     */
    private final DebugContext debug;

    public ExtractInvokeFeaturesPhase(GraphMLFeaturesConsumer<Node, GraphMLFeatures> consumer, DebugContext debug) {
        super(consumer);
        this.debug = debug;
    }

    @Override
    protected void run(StructuredGraph graph, CoreProviders context) {
        // Only indirect calls are kept, so calls with a single known target get no features.
        FilteredNodeIterable<MethodCallTargetNode> callTargets = graph.getNodes(MethodCallTargetNode.TYPE).filter((node) -> ((MethodCallTargetNode) node).invokeKind().isIndirect());
        for (MethodCallTargetNode callTarget : callTargets) {
            extractInvokeFeatures(callTarget, graph);
        }
    }

    private void extractInvokeFeatures(MethodCallTargetNode callTarget, StructuredGraph graph) {
        // We should always get here an implementation of SubstrateMethodCallTargetNode but we check
        // anyway just to be sure.
        GraalError.guarantee(callTarget instanceof SubstrateMethodCallTargetNode, "Fatal Error: expecting substrate implementation.");
        // This is the statically analysed type profile.
        JavaTypeProfile staticProfile = ((SubstrateMethodCallTargetNode) callTarget).getStaticTypeProfile();
        // A call target without a static profile is skipped without any error.
        if (staticProfile != null) {
            HostedMethod originHostedMethod = (HostedMethod) callTarget.targetMethod();
            List<AnalysisMethod> statAnalysedMethods = getMethods(staticProfile, originHostedMethod);
            // getMethods puts null where a profiled type has no concrete implementation, and then
            // the whole call is skipped, so the stored method list never contains null.
            if (!statAnalysedMethods.contains(null)) {
                CallTargetNode.InvokeKind invokeKind = callTarget.invokeKind();
                GraalError.guarantee(invokeKind.isIndirect(), "Fatal Error: must extract virtual call features.");

                // The histogram covers every node of the calling graph, not just the call site.
                EconomicMap<Class<?>, Integer> originHistogram = getHistogramFeatures(graph.getNodes());

                // This is the actual list of analysed graphs that should be considered for every
                // callee.
                List<EconomicMap<Class<?>, Integer>> statAnalysedGraphs = getGraphs(statAnalysedMethods, debug);
                // Probabilities come in profile order, the same order as statAnalysedMethods and
                // statAnalysedGraphs.
                List<Double> statAnalysedProbabilities = getProbabilities(staticProfile);
                // All probabilities must be equal. For example, three types each at 1/3 pass,
                // while 0.5 and 0.25 abort. An empty type list has zero distinct values and also
                // aborts.
                GraalError.guarantee(statAnalysedProbabilities.stream().distinct().count() == 1, "Fatal Error: invalid statically analysed probabilities");

                VirtualInvokeFeatures features = new VirtualInvokeFeatures(
                                callTarget,
                                originHostedMethod.getWrapped(),
                                invokeKind,
                                originHistogram,
                                statAnalysedMethods,
                                statAnalysedGraphs,
                                statAnalysedProbabilities);
                // Keyed by graph ID and the call target node, so each indirect call in a graph
                // gets its own entry.
                consumer.putFeatures(MLIDProvider.getGraphID(graph), callTarget, features);
            }
        }

    }

    public static List<Double> getProbabilities(JavaTypeProfile profile) {
        // Yields one probability per profiled type, in profile order.
        return Arrays.stream(profile.getTypes())
                        .map(AbstractProfiledItem::getProbability)
                        .collect(Collectors.toList());
    }

    /**
     * This method is used for getting the list of methods that could be called from the given
     * profile and graph node.
     */
    public static List<AnalysisMethod> getMethods(JavaTypeProfile profile, HostedMethod originHostedMethod) {
        // Resolves the target method against each profiled receiver type with no caller type
        // given; a type for which nothing resolves yields null.
        List<ResolvedJavaMethod> resolvedMethods = Arrays.stream(profile.getTypes())
                        .map(p -> p.getType().resolveConcreteMethod(originHostedMethod, null))
                        .collect(Collectors.toList());
        List<AnalysisMethod> analysisMethods = new ArrayList<>();
        for (ResolvedJavaMethod r : resolvedMethods) {
            AnalysisMethod m = null;
            if (r != null) {
                // A non-null result is a hosted method, and unwrapping it gives the analysis
                // method that the features store.
                assert r instanceof HostedMethod;
                m = ((HostedMethod) r).getWrapped();
            }
            // Null entries are kept so indices stay aligned with the profile's types and
            // probabilities.
            analysisMethods.add(m);
        }

        return analysisMethods;
    }

    private static List<EconomicMap<Class<?>, Integer>> getGraphs(List<AnalysisMethod> methods, DebugContext debug) {
        List<EconomicMap<Class<?>, Integer>> histograms = new ArrayList<>();
        for (AnalysisMethod aMethod : methods) {
            // Starts empty so the result always has exactly one histogram per method, in the same
            // order.
            EconomicMap<Class<?>, Integer> histogram = EconomicMap.create(Equivalence.IDENTITY);
            StructuredGraph graph = null;
            try {
                // If decoding throws, the empty histogram is used for this method.
                graph = aMethod.decodeAnalyzedGraph(debug, null);
            } catch (Throwable e) {
            }
            // Only a successfully decoded graph replaces the empty histogram; a null graph leaves
            // it empty.
            if (graph != null) {
                histogram = ExtractGraphMLFeaturesBasePhase.getHistogramFeatures(graph.getNodes());
            }
            histograms.add(histogram);
        }

        return histograms;
    }
}
