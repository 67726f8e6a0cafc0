/*
 * Infers branch probabilities for a graph's control split nodes and writes them back as inferred
 * profiles. run looks up the graph's feature container by ID and runs the regression model over
 * it. It turns the model output into a node-to-probability map, clamping each value when enabled.
 * It then visits only branch nodes without exception successors. Nodes with an unknown profile get
 * the prediction. Profiled nodes are first logged and then overwritten, but only while ML profile
 * inference logging is on. Writing a probability goes through updateConditionalProbabilities,
 * which targets only the if node's true successor.
 */
package com.oracle.svm.enterprise.hosted.ml.phases;

import com.oracle.graal.compiler.enterprise.ml.features.GraphMLFeatures;
import com.oracle.graal.compiler.enterprise.ml.features.provider.GraphMLFeaturesContainer;
import com.oracle.graal.compiler.enterprise.ml.features.provider.GraphMLFeaturesProducer;
import com.oracle.graal.compiler.enterprise.ml.models.ControlSplitProfilesMLModel;
import com.oracle.graal.compiler.enterprise.ml.phases.InferGraphProfilesBasePhase;
import com.oracle.svm.enterprise.hosted.ml.features.ControlSplitLabel;
import com.oracle.svm.enterprise.hosted.ml.features.provider.MLIDProvider;
import com.oracle.svm.enterprise.hosted.ml.features.provider.ProfileInferenceFeature;
import com.oracle.svm.enterprise.hosted.ml.inferencer.Inferencer;
import com.oracle.svm.enterprise.hosted.ml.logging.ControlSplitLogging;
import com.oracle.svm.enterprise.hosted.ml.models.ControlSplitRegressionInferencerModel;
import com.oracle.svm.enterprise.hosted.profiling.utilities.BranchNodes;
import com.oracle.svm.shared.util.VMError;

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

/**
 * Infer profiles for Graal control split nodes using a regression model.
 *
 * The inferred probabilities are written to nodes with unknown profiles, and to profiled nodes only
 * when ML profile inference logging is enabled.
 */
public class InferControlSplitProfilesPhase extends InferGraphProfilesBasePhase<Node, GraphMLFeatures> {

    /**
     * Lower bound used by clampProbability, so clamped probabilities stay strictly above zero.
     */
    private static final float EXTREMELY_SLOW_BRANCH_PROBABILITY = 1.4e-44f;
    private static final float EXTREMELY_FAST_BRANCH_PROBABILITY = 1.0f;

    /**
     * When true, each model output passes through clampProbability before it is put into the map.
     */
    private final boolean clampProbability;

    public InferControlSplitProfilesPhase(GraphMLFeaturesProducer<Node, GraphMLFeatures> producer, boolean clampProbability) {
        // The model comes from ImageSingletons, so a ControlSplitRegressionInferencerModel must be
        // registered before this phase is constructed.
        super(producer, ImageSingletons.lookup(ControlSplitRegressionInferencerModel.class));
        this.clampProbability = clampProbability;
    }

    @Override
    protected void run(StructuredGraph graph, CoreProviders context) {
        String graphId = MLIDProvider.getGraphID(graph);
        // Graphs for which the producer has no feature container are left unchanged.
        if (!producer.checkContainer(graphId)) {
            return;
        }
        GraphMLFeaturesContainer<Node, GraphMLFeatures> featuresContainer = producer.getContainer(graphId);
        Map<Node, Float> inferredProb = inferConditionalProbabilities(featuresContainer, graph);
        // Only these filtered nodes are updated, even if inferredProb also holds predictions for
        // other nodes.
        FilteredNodeIterable<Node> nodes = relevantConditionalNodesFromGraph(graph);
        for (Node node : nodes) {
            assert (node instanceof ControlSplitNode) : "Can not infer profiles for the non control split node: " + node;
            // Nodes without a prediction keep their profile; for example, when inference failed
            // the map is empty and nothing changes.
            if (inferredProb.containsKey(node)) {
                ProfileData.ProfileSource profileSource = ((ControlSplitNode) node).getProfileData().getProfileSource();

                // Nodes whose source is neither unknown nor profiled, such as injected or adopted
                // ones, are not touched by this loop.
                if (profileSource.isUnknown()) {
                    updateConditionalProbabilities((ControlSplitNode) node, inferredProb.get(node));
                }

                // Logging runs before the update so the logged profiled probability is the
                // original one, not the freshly written inferred value.
                if (profileSource.isProfiled() && ProfileInferenceFeature.shouldLogMLProfileInference()) {
                    logConditionalProbabilities(graph, node, featuresContainer, inferredProb);
                    updateConditionalProbabilities((ControlSplitNode) node, inferredProb.get(node));
                }
            }
        }
    }

    /**
     * Infer conditional probabilities for a graph using a ML model.
     * 
     * @param featuresContainer features container with the collected features
     * @param graph the current graph
     * @return a map between nodes and ML predictions
     */
    private Map<Node, Float> inferConditionalProbabilities(GraphMLFeaturesContainer<Node, GraphMLFeatures> featuresContainer, StructuredGraph graph) {
        ControlSplitProfilesMLModel.NodeProbabilities probabilities = null;
        try {
            // Both failure kinds go to handleMLProfileInferenceThrowable with false; if that call
            // returns, probabilities stays null and an empty map is returned below.
            probabilities = model.run(featuresContainer, graph.getDebug());
        } catch (Inferencer.InferenceException e) {
            ProfileInferenceFeature.handleMLProfileInferenceThrowable(e, "Invalid ONNX Profile Inference", false);
        } catch (Exception e) {
            ProfileInferenceFeature.handleMLProfileInferenceThrowable(e, "General Inference Exception", false);
        }
        Map<Node, Float> nodeToProbMap = new HashMap<>();
        if (probabilities == null) {
            return nodeToProbMap;
        }
        for (int i = 0; i < probabilities.nodes().size(); i++) {
            // Clamping writes back into the model's array in place. For example, -0.2 becomes the
            // lower bound, and 1.3 becomes 1.0.
            if (clampProbability) {
                probabilities.trueBranchProbabilities()[i] = clampProbability(probabilities.trueBranchProbabilities()[i]);
            }
            nodeToProbMap.put(probabilities.nodes().get(i), probabilities.trueBranchProbabilities()[i]);
        }
        return nodeToProbMap;
    }

    /**
     * Log the profiled and the inferred probability of the node.
     * 
     * @param graph current graph, used for logging
     * @param node node to log
     * @param featuresContainer features collector
     * @param inferredProb inferred probability using ML
     */
    protected static void logConditionalProbabilities(StructuredGraph graph, Node node, GraphMLFeaturesContainer<Node, ? extends GraphMLFeatures> featuresContainer,
                    Map<Node, Float> inferredProb) {
        Optional<? extends GraphMLFeatures> features = featuresContainer.get(node);
        assert features.isPresent() : "Features must be present as we have the ML predicted profile for the node: " + node;
        // Features of a logged node must be a ControlSplitLabel, since the execution count comes
        // from its label count.
        long executionCount = ((ControlSplitLabel) features.get()).getLabelCount();
        // The casts require the logged node to be an IfNode whose profile is
        // BranchProbabilityData.
        ControlSplitLogging.addLoggingInstance(graph, (IfNode) node, ((ProfileData.BranchProbabilityData) ((ControlSplitNode) node).getProfileData()).getDesignatedSuccessorProbability(),
                        inferredProb.get(node), executionCount);
    }

    /**
     * Get all the relevant nodes (conditional) to be inferred.
     * 
     * @param graph current graph to get the relevant nodes
     * @return the nodes which are relevant for ML profile inference
     */
    public static FilteredNodeIterable<Node> relevantConditionalNodesFromGraph(StructuredGraph graph) {
        // Keeps only the branch nodes for which hasNoExceptionSuccessor is true.
        return BranchNodes
                        .getBranchNodes(graph)
                        .filter((Node n) -> {
                            // skip control splits that guard implicit exceptions
                            return BranchNodes.hasNoExceptionSuccessor(((ControlSplitNode) n));
                        });
    }

    /**
     * Clamp probability to the range between EXTREMELY_SLOW_BRANCH_PROBABILITY and
     * EXTREMELY_FAST_BRANCH_PROBABILITY.
     */
    protected static float clampProbability(float probability) {
        // Comparisons with NaN are false, so a NaN input falls through both checks and is returned
        // unchanged.
        if (probability < EXTREMELY_SLOW_BRANCH_PROBABILITY) {
            return EXTREMELY_SLOW_BRANCH_PROBABILITY;
        } else if (probability > EXTREMELY_FAST_BRANCH_PROBABILITY) {
            return EXTREMELY_FAST_BRANCH_PROBABILITY;
        }
        return probability;
    }

    /**
     * Rewrite the conditional probabilities of the control split node.
     * 
     * @param node node to update the probabilities
     * @param probability ML predicted probability for the node
     */
    protected static void updateConditionalProbabilities(ControlSplitNode node, Float probability) {
        // The map holds only the true successor's probability, so at most one successor is matched
        // and set below.
        Map<Node, Double> probabilities = getNodeProbability(node, probability.floatValue());
        List<Node> successors = node.successors().snapshot();
        // Dead successors are dropped; if the true successor is no longer alive, nothing is
        // written.
        List<Node> aliveSuccessors = successors.stream().filter(Node::isAlive).collect(Collectors.toList());
        List<Node> matchingProfiles = successorsMatchingProfiles(aliveSuccessors, probabilities);
        matchingProfiles.forEach((s) -> {
            // The profile source is reread on each pass, and the check against injected, profiled
            // or adopted profiles is skipped while logging is on, which is the only way run
            // reaches this for profiled nodes.
            ProfileData.ProfileSource source = node.getProfileData().getProfileSource();
            if ((source.isInjected() || source.isProfiled() || source.isAdopted()) && !ProfileInferenceFeature.shouldLogMLProfileInference()) {
                VMError.shouldNotReachHere("Fatal Error: can not override injected/profiled/adopted profiles (node = " + node + ").");
            }
            // The new data is marked as inferred, which is what the guard phases test with
            // isInferred before capping a probability.
            node.setProbability((AbstractBeginNode) s, ProfileData.BranchProbabilityData.inferred(probabilities.get(s)));
        });
    }

    private static Map<Node, Double> getNodeProbability(ControlSplitNode node, double probability) {
        // Only if nodes are supported; with assertions enabled, any other control split fails
        // here.
        assert (node instanceof IfNode) : "Can not update conditional probabilities for node: " + node + ": can infer only the if nodes.";
        AbstractBeginNode trueSuccessor = ((IfNode) node).trueSuccessor();
        Map<Node, Double> probabilities = new HashMap<>();
        probabilities.put(trueSuccessor, probability);
        return probabilities;
    }

    private static List<Node> successorsMatchingProfiles(List<Node> successors, Map<Node, Double> probabilities) {
        // Keeps the successor list's order and returns only successors that have an entry in the
        // map, at most one here.
        return successors.stream().filter(probabilities::containsKey).collect(Collectors.toList());
    }
}
