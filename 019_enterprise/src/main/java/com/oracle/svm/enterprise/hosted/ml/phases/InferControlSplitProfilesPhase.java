/*
 * Sets branch probabilities on if nodes from model predictions where the graph has no other
 * profile. For a graph whose id has stored features, it gathers the features of every IfNode the
 * feature source lists. It runs the ONNX model once on that batch, may clamp each result, and maps
 * each node to its value. It then walks the control splits that the profiling instrumentation
 * would instrument. For a node that has a prediction and an unknown profile source, it writes the
 * value as the inferred probability of the true successor. The model is the OnnxRuntimeModel
 * registered in ImageSingletons.
 */
package com.oracle.svm.enterprise.hosted.ml.phases;

import ai.onnxruntime.OrtException;

import com.oracle.graal.compiler.enterprise.ml.features.NodeFeatures;
import com.oracle.graal.compiler.enterprise.ml.features.provider.FeatureProvider;
import com.oracle.graal.compiler.enterprise.ml.features.provider.GraphFeatures;
import com.oracle.graal.compiler.enterprise.ml.phases.InferGraphProfilesBasePhase;
import com.oracle.svm.core.util.VMError;
import com.oracle.svm.enterprise.hosted.ml.features.provider.ErrorReporter;
import com.oracle.svm.enterprise.hosted.ml.models.OnnxRuntimeModel;
import com.oracle.svm.enterprise.hosted.profiling.phases.ProfilingInstrumentationPhase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.graph.iterators.FilteredNodeIterable;
import jdk.graal.compiler.nodes.AbstractBeginNode;
import jdk.graal.compiler.nodes.ControlSplitNode;
import jdk.graal.compiler.nodes.IfNode;
import jdk.graal.compiler.nodes.ProfileData;
import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.nodes.spi.CoreProviders;
import org.graalvm.nativeimage.ImageSingletons;

public class InferControlSplitProfilesPhase extends InferGraphProfilesBasePhase<Node, NodeFeatures> {

    /**
     * The lower clamp bound is a small positive value, so a clamped prediction is never exactly 0.
     */
    private static final float minProbability = 1.4e-44F;

    private static final float maxProbability = 1f;

    /**
     * When false, model outputs are stored unchanged, even if they fall outside the range from
     * minProbability to 1.
     */
    private final boolean clampProbabilities;

    public InferControlSplitProfilesPhase(FeatureProvider<Node, NodeFeatures> featureProvider, boolean clampProbabilities) {
        super(featureProvider, ImageSingletons.lookup(OnnxRuntimeModel.class));
        this.clampProbabilities = clampProbabilities;
    }

    @Override
    protected void run(StructuredGraph graph, CoreProviders context) {
        // Features are keyed by the graph id written as a decimal string; a graph with no stored
        // features is left unchanged.
        if (!featureSource.hasGraphFeatures(Long.toString(graph.graphId()))) {
            return;
        }
        GraphFeatures<Node, NodeFeatures> source = featureSource.getGraphFeatures(Long.toString(graph.graphId()));
        Map<Node, Float> inferredProbabilities = inferBranchProbabilities(source);

        FilteredNodeIterable<Node> controlSplitNodes = controlSplitNodes(graph);
        for (Node node : controlSplitNodes) {
            assert node instanceof ControlSplitNode :
                    "Can not infer profiles for the non control split node: " + node;
            // Only splits with a prediction and an unknown profile source are updated, so existing
            // profile data is kept.
            if (inferredProbabilities.containsKey(node) && ((ControlSplitNode) node).getProfileData()
                    .getProfileSource().isUnknown()) {
                applyInferredProbabilities(((ControlSplitNode) node), inferredProbabilities.get(node));
            }
        }
    }

    public static FilteredNodeIterable<Node> controlSplitNodes(StructuredGraph graph) {
        // Takes the same control split nodes the profiling instrumentation would instrument, so
        // inference touches the same set of nodes.
        return ProfilingInstrumentationPhase.getControlSplitNodes(graph)
                .filter(node -> ProfilingInstrumentationPhase.shouldInstrument((ControlSplitNode) node));
    }

    private Map<Node, Float> inferBranchProbabilities(GraphFeatures<Node, NodeFeatures> featureProvider) {
        List<Node> controlSplitNodes = new ArrayList<>();
        List<NodeFeatures> controlSplitFeatures = new ArrayList<>();

        for (Node n : featureProvider.getNodes()) {
            // Only IfNode entries are batched. The node list and the feature list grow together,
            // so entry i of the model output belongs to node i.
            if (n instanceof IfNode) {
                controlSplitNodes.add(n);
                Optional<NodeFeatures> optionalFeatures = featureProvider.getFeatures(n);
                assert optionalFeatures.isPresent() :
                        "Can not infer conditional probabilities: missing feature for the node: " + n;
                controlSplitFeatures.add(optionalFeatures.get());
            }
        }
        Map<Node, Float> inferenceMap = new HashMap<>();
        if (controlSplitFeatures.size() > 0) {
            // If report returns after an inference failure, probabilities stays empty and no node
            // gets a value; with assertions on, the size check below fails instead.
            float[] probabilities = new float[0];
            try {
                probabilities = model.infer(controlSplitFeatures);
            } catch (OrtException e) {
                ErrorReporter.report(e, "Invalid ONNX Profile Inference", false);
            } catch (Exception e) {
                ErrorReporter.report(e, "General Inference Exception", false);
            }
            assert controlSplitNodes.size() == probabilities.length :
                    "Invalid model run - broken inference for: " + controlSplitNodes;
            for (int i = 0; i < probabilities.length; i++) {
                // Clamping example: -0.2 becomes minProbability, 1.3 becomes 1, and 0.6 stays 0.6.
                if (clampProbabilities) {
                    probabilities[i] = clampProbability(probabilities[i]);
                }
                inferenceMap.put(controlSplitNodes.get(i), probabilities[i]);
            }
        }
        return inferenceMap;
    }

    private static float clampProbability(float probability) {
        if (probability < minProbability) {
            return minProbability;
        }
        if (probability > maxProbability) {
            return maxProbability;
        }
        return probability;
    }

    private static void applyInferredProbabilities(ControlSplitNode controlSplit, Float probability) {
        assert controlSplit instanceof IfNode :
                "Can not update conditional probabilities: can infer only the if nodes.";
        AbstractBeginNode successorToUpdate = ((IfNode) controlSplit).trueSuccessor();
        // Only the true successor is given a probability, so each split gets at most one
        // setProbability call here.
        Map<Node, Double> representant = new HashMap<>();
        representant.put(successorToUpdate, (double) probability);

        // Successors are snapshotted and dead ones dropped, so a true successor that is no longer
        // alive receives nothing.
        List<Node> successors = controlSplit.successors().snapshot().stream().filter(Node::isAlive).collect(Collectors.toList());
        List<Node> inferenceNodes = filterNodesWithProbability(successors, representant);
        inferenceNodes.forEach(node -> {
            ProfileData.ProfileSource profileSource = controlSplit.getProfileData().getProfileSource();
            // A split whose profile source is injected, profiled or adopted stops the build
            // instead of having its profile overwritten.
            if (profileSource.isInjected() || profileSource.isProfiled() || profileSource.isAdopted()) {
                VMError.shouldNotReachHere("Fatal Error: can not override injected/profiled/adopted profiles " +
                        "(node = " + controlSplit + ").");
            }
            controlSplit.setProbability((AbstractBeginNode) node,
                    ProfileData.BranchProbabilityData.inferred(representant.get(node)));
        });
    }

    public static List<Node> filterNodesWithProbability(List<Node> successors, Map<Node, Double> node2Probability) {
        // Keeps the successors that have a key in the map, in their original successor order.
        return successors.stream().filter(node2Probability::containsKey).collect(Collectors.toList());
    }
}
