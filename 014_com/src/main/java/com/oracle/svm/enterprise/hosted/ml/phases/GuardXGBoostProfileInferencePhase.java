package com.oracle.svm.enterprise.hosted.ml.phases;

import com.oracle.graal.compiler.enterprise.ml.features.GraphMLFeatures;
import com.oracle.graal.compiler.enterprise.ml.features.provider.GraphMLFeaturesContainer;
import com.oracle.graal.compiler.enterprise.ml.features.provider.GraphMLFeaturesProducer;
import com.oracle.svm.enterprise.hosted.ml.features.ControlSplitFeatures;
import com.oracle.svm.enterprise.hosted.ml.features.PathFeatures;

import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.nodes.AbstractBeginNode;
import jdk.graal.compiler.nodes.IfNode;
import jdk.graal.compiler.nodes.ProfileData;
import jdk.vm.ci.meta.ResolvedJavaMethod;

/**
 * {@see GuardControlSplitProfileInferencePhase}
 */
public class GuardXGBoostProfileInferencePhase extends GuardControlSplitProfileInferencePhase {

    public GuardXGBoostProfileInferencePhase(GraphMLFeaturesProducer<Node, ? extends GraphMLFeatures> producer, double minLoopProbability, double maxCondExitProbability,
                    double minCondEstimatedAssembly) {
        super(producer, minLoopProbability, maxCondExitProbability, minCondEstimatedAssembly);
    }

    /**
     * If one branch contains a control sink and the other branch has at least
     * minCondEstimatedAssembly estimated assembly, ensure the probability of taking the sink branch
     * is at most maxCondExitProbability.
     * 
     * @param method method of the graph
     * @param ifNode if node to update the probabilities
     * @param features features of the node
     * @param featuresContainer features container
     */
    @Override
    protected void exitGuard(ResolvedJavaMethod method, IfNode ifNode, GraphMLFeatures features, GraphMLFeaturesContainer<Node, ? extends GraphMLFeatures> featuresContainer) {
        // Branches are looked up by their begin nodes in the control-split features, so no graph
        // walk is needed, unlike the block-based variant.
        ControlSplitFeatures nodeFeatures = (ControlSplitFeatures) features;
        AbstractBeginNode trueSuccessor = ifNode.getSuccessor(true);
        PathFeatures trueSuccessorFeatures = nodeFeatures.getBranch(trueSuccessor);

        AbstractBeginNode falseSuccessor = ifNode.getSuccessor(false);
        PathFeatures falseSuccessorFeatures = nodeFeatures.getBranch(falseSuccessor);

        // true branch leads to a control sink: cap the probability of taking it
        ProfileData.ProfileSource source = ifNode.getProfileData().getProfileSource();
        // Both checks may fire. The second reads the probability already updated by the first.
        if (hasControlSinkNode(trueSuccessorFeatures.getBranchHistogram()) &&
                        (falseSuccessorFeatures.getEstimatedAssemblySize() >= minCondEstimatedAssembly) &&
                        source.isInferred() &&
                        ifNode.getTrueSuccessorProbability() > maxCondExitProbability) {

            guardWithProbability(method, ifNode, trueSuccessor, maxCondExitProbability);
        }

        // With the false branch sinking, the true probability is raised to 1 -
        // maxCondExitProbability. For example, with 0.05 that gives 0.95.
        if (hasControlSinkNode(falseSuccessorFeatures.getBranchHistogram()) &&
                        (trueSuccessorFeatures.getEstimatedAssemblySize() >= minCondEstimatedAssembly) &&
                        source.isInferred() &&
                        ifNode.getTrueSuccessorProbability() < 1 - maxCondExitProbability) {

            guardWithProbability(method, ifNode, trueSuccessor, 1 - maxCondExitProbability);
        }
    }
}
