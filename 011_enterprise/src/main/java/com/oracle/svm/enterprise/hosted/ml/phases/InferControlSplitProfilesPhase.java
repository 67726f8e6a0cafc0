package com.oracle.svm.enterprise.hosted.ml.phases;

import com.oracle.graal.compiler.enterprise.ml.features.provider.MLFeatureProvider;
import com.oracle.graal.compiler.enterprise.ml.features.provider.FeatureSource;
import com.oracle.graal.compiler.enterprise.ml.features.MLFeature;
import com.oracle.graal.compiler.enterprise.ml.models.InferenceModel;
import com.oracle.graal.compiler.enterprise.ml.phases.InferGraphProfilesBasePhase;
import com.oracle.svm.core.util.VMError;
import com.oracle.svm.enterprise.hosted.ml.features.Labeled;
import com.oracle.svm.enterprise.hosted.ml.features.provider.DebugFormat;
import com.oracle.svm.enterprise.hosted.ml.features.provider.ProfileInferenceFeature;
import com.oracle.svm.enterprise.hosted.ml.inferencer.Inferencer;
import com.oracle.svm.enterprise.hosted.ml.logging.ProfileErrorReport;
import com.oracle.svm.enterprise.hosted.ml.models.AbstractInferencerModel;
import com.oracle.svm.enterprise.hosted.profiling.utilities.ProfilingUtils;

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
 * Predicts the probability of the true successor of each inferable if node with the inference
 * model and stores it as an inferred profile. Only profiles whose source is unknown are filled,
 * unless ML profile logging is on.
 */
public class InferControlSplitProfilesPhase extends InferGraphProfilesBasePhase<Node, MLFeature> {

    /**
     * Lower bound used when clamping inferred probabilities, so that a branch never gets a
     * probability of 0.
     */
    private static final float MIN_PROBABILITY = 1.4e-44F;

    private static final float MAX_PROBABILITY = 1.f;

    private final boolean overwriteProfiles;

    /**
     * Create a new phase that feeds features to the given inference model while performing
     * traversals over the graph.
     */
    public InferControlSplitProfilesPhase(FeatureSource<Node, MLFeature> featureSource, boolean overwriteProfiles) {
        // The model is an image singleton, so every instance of this phase shares the same model.
        super(featureSource, ImageSingletons.lookup(AbstractInferencerModel.class));
        this.overwriteProfiles = overwriteProfiles;
    }

    @Override
    protected void run(StructuredGraph graph, CoreProviders context) {
        // The descriptor is the key into the feature store, so it must match the descriptor used
        // when the features were recorded.
        String descriptor = DebugFormat.describeGraph(graph);
        if (!featureStore.hasFeatures(descriptor)) {
            // nothing to do if no features available
            return;
        }

        MLFeatureProvider<Node, MLFeature> graphFeatureProvider = featureStore.getFeatures(descriptor);

        // This map is empty if inference failed, and then the loop below changes no profile.
        Map<Node, Float> trueBranchProb = inferProfiles(graphFeatureProvider, graph);

        for (Node node : controlSplitNodes(graph)) {

            assert node instanceof ControlSplitNode : "Can not infer profiles for the non control split node: " + node;

            // Nodes the model gave no prediction for keep their existing profile.
            if (!trueBranchProb.containsKey(node)) {
                continue;
            }

            // The source is read once, before either update, so both checks see the state the node
            // had on entry.
            ProfileData.ProfileSource profileSource = ((ControlSplitNode) node).getProfileData().getProfileSource();
            if (profileSource.isUnknown()) {
                /* The profile is unknown, feed the ML predicted profile to the graph. */
                applyInferredProfiles((ControlSplitNode) node, trueBranchProb.get(node));
            }

            // Profiled nodes are overwritten only while logging. In that mode the guard in
            // applyInferredProfiles does not fail. The error report is taken before the overwrite
            // so it holds the measured probability.
            if (profileSource.isProfiled() && ProfileInferenceFeature.shouldLogMLProfileInference()) {
                logProfile(graph, node, graphFeatureProvider, trueBranchProb);
                /* Override the profiles with the ML predicted ones. */
                applyInferredProfiles((ControlSplitNode) node, trueBranchProb.get(node));
            }
        }
    }

    /**
     * Runs the machine learning model to predict branch probabilities.
     * 
     * @param features the features describing the control split nodes
     * @param graph the graph being processed
     * @return a map from control split nodes to their predicted true branch probabilities; empty
     *         if inference failed
     */
    private Map<Node, Float> inferProfiles(MLFeatureProvider<Node, MLFeature> features, StructuredGraph graph) {
        // Stays null if inference throws. The handlers are told not to fail the build, so the
        // phase carries on with no predictions.
        InferenceModel.InferenceResult inferenceResult = null;
        try {
            inferenceResult = inferenceModel.infer(features, graph.getDebug());
        } catch (Inferencer.InferenceException e) {
            ProfileInferenceFeature.handleMLProfileInferenceThrowable(e, "Invalid ONNX Profile Inference", false);
        } catch (Exception e) {
            ProfileInferenceFeature.handleMLProfileInferenceThrowable(e, "General Inference Exception", false);
        }

        /*
         * Collect the ML predicted probability of every inferred node.
         */
        Map<Node, Float> trueBranchMap = new HashMap<>();
        if (inferenceResult == null) {
            return trueBranchMap;
        }

        for (int i = 0; i < inferenceResult.nodes().size(); i++) {
            // Clamping changes the result's probability array in place. Without overwriteProfiles,
            // raw values go through unchanged, including values outside [0, 1].
            if (overwriteProfiles) {
                inferenceResult.probabilities()[i] = clampProbability(inferenceResult.probabilities()[i]);
            }
            // Assumes probabilities() has at least as many entries as nodes(), paired by index.
            trueBranchMap.put(inferenceResult.nodes().get(i), inferenceResult.probabilities()[i]);
        }
        return trueBranchMap;
    }

    /**
     * Requires the node to be an IfNode with branch probability profile data, and its features to
     * implement Labeled. Otherwise the casts throw.
     */
    protected static void logProfile(StructuredGraph graph, Node node,
                    MLFeatureProvider<Node, ? extends MLFeature> features,
                    Map<Node, Float> trueBranchMap) {
        Optional<?> optional = features.featuresOf(node);
        assert optional.isPresent() : "Features must be present as we have the ML predicted profile for the node: " + node;
        Labeled existingLabel = (Labeled) optional.get();
        long timesEvaluated = existingLabel.getLabelCount();
        ProfileData.BranchProbabilityData controlSplit = (ProfileData.BranchProbabilityData) ((ControlSplitNode) node).getProfileData();
        ProfileErrorReport.recordGuardedProbability(graph, (IfNode) node, controlSplit.getDesignatedSuccessorProbability(), trueBranchMap.get(node), timesEvaluated);
    }

    /**
     * Returns the inferable control split nodes of the given graph.
     */
    public static FilteredNodeIterable<Node> controlSplitNodes(StructuredGraph graph) {
        // The cast assumes ProfilingUtils.getNodes yields only control split nodes. Any other node
        // would throw ClassCastException here.
        return ProfilingUtils.getNodes(graph).filter((n) -> ProfilingUtils.isInferable((ControlSplitNode) n));
    }

    /**
     * Clamps a probability into [MIN_PROBABILITY, MAX_PROBABILITY].
     *
     * @param probability incoming probability for clamping
     */
    protected static float clampProbability(float probability) {
        // NaN fails both comparisons and is returned unchanged. For example, -0.2 becomes
        // MIN_PROBABILITY and 1.3 becomes 1.0.
        if (probability < MIN_PROBABILITY) {
            return MIN_PROBABILITY;
        } else if (probability > MAX_PROBABILITY) {
            return MAX_PROBABILITY;
        }
        return probability;
    }

    /**
     * Assigns the ML predicted profile to the successors of a control flow split.
     *
     * @param controlSplit The if node for which the ML predicted profiles are adopted
     * @param earlyProfile The probability of visiting the true successor
     */
    protected static void applyInferredProfiles(ControlSplitNode controlSplit, Float earlyProfile) {

        /*
         * Fill the map with the new profiles. Only the true successor gets a probability.
         */
        Map<Node, Double> map = trueBranchMap(controlSplit, earlyProfile);

        /*
         * Prune successors that have no given branch profiles.
         */
        List<Node> successorsWithProfiles = successorsMatchingProfiles(controlSplit.successors().snapshot().stream().filter(Node::isAlive).collect(Collectors.toList()), map);

        /* Add the updated profiles to the graph */
        successorsWithProfiles.forEach((n) -> {
            // The check runs once for each profiled successor, and here that is only the true
            // successor. A profile that is injected, profiled or adopted is a fatal error unless
            // ML profile logging is on.
            ProfileData.ProfileSource profileSource = controlSplit.getProfileData().getProfileSource();
            if ((profileSource.isInjected() || profileSource.isProfiled() || profileSource.isAdopted()) && !ProfileInferenceFeature.shouldLogMLProfileInference()) {
                VMError.shouldNotReachHere("Fatal Error: can not override injected/profiled/adopted profiles (node = " + controlSplit + ").");
            }
            // Only the true successor gets an explicit probability. The false side is left to
            // setProbability.
            controlSplit.setProbability((AbstractBeginNode) n, ProfileData.BranchProbabilityData.inferred(map.get(n)));
        });
    }

    /**
     * Returns a map which associates the true successor of the if node with the ML predicted
     * probability.
     */
    private static Map<Node, Double> trueBranchMap(ControlSplitNode controlSplit, double earlyProfile) {
        // Only if nodes are handled. A null earlyProfile would throw when unboxed to double, but
        // run only passes values from a float array.
        assert controlSplit instanceof IfNode : "Can not update conditional probabilities for node: " + controlSplit + ": can infer only the if nodes.";
        AbstractBeginNode firstSucc = ((IfNode) controlSplit).trueSuccessor();
        Map<Node, Double> map = new HashMap<>();
        map.put(firstSucc, earlyProfile);
        return map;
    }

    /**
     * Prunes the successors to only keep those that have a probability associated with them.
     */
    private static List<Node> successorsMatchingProfiles(List<Node> successors, Map<Node, Double> profiles) {
        // Successors missing from the map are dropped. Order follows the successors list.
        return successors.stream().filter(profiles::containsKey).collect(Collectors.toList());
    }
}
