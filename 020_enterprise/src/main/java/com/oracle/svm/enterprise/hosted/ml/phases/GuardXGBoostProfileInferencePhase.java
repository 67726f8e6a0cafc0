/*
 * Applies the same probability rule as the block-based phase, but reads per-branch data
 * precomputed in ControlSplitFeatures instead of walking dominated blocks. A control sink is
 * detected from each branch's node histogram, and size comes from the branch's estimated assembly
 * size. When one side reaches a sink, the other side is at least minAssemblySize and the profile
 * is inferred, applyProbability is called with the threshold or its complement.
 */
package com.oracle.svm.enterprise.hosted.ml.phases;

import com.oracle.graal.compiler.enterprise.ml.features.MLFeatures;
import com.oracle.graal.compiler.enterprise.ml.features.provider.FeatureLookup;
import com.oracle.graal.compiler.enterprise.ml.features.provider.FeatureProvider;
import com.oracle.svm.enterprise.hosted.ml.features.ControlSplitFeatures;
import com.oracle.svm.enterprise.hosted.ml.features.PathFeatures;

import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.nodes.AbstractBeginNode;
import jdk.graal.compiler.nodes.IfNode;
import jdk.graal.compiler.nodes.ProfileData;
import jdk.vm.ci.meta.ResolvedJavaMethod;

public class GuardXGBoostProfileInferencePhase extends GuardControlSplitProfileInferencePhase {
    public GuardXGBoostProfileInferencePhase(FeatureProvider<Node, MLFeatures> featureProvider, double loopExitProbabilityThreshold, double branchProbabilityThreshold, double minAssemblySize) {
        super(featureProvider, loopExitProbabilityThreshold, branchProbabilityThreshold, minAssemblySize);
    }

    @Override
    protected void inferFromFeatures(ResolvedJavaMethod method, IfNode node, MLFeatures feature, FeatureLookup<Node, MLFeatures> featureLookup) {
        ControlSplitFeatures features = (ControlSplitFeatures) feature;
        AbstractBeginNode trueSuccessor = node.getSuccessor(true);
        // Branch data is keyed by the successor begin node: lowInfo describes the true side and
        // highInfo the false side.
        PathFeatures lowInfo = features.getBranch(trueSuccessor);
        PathFeatures highInfo = features.getBranch(node.getSuccessor(false));
        ProfileData.ProfileSource profileSource = node.getProfileData().getProfileSource();
        if (containsControlSink(lowInfo.getBranchHistogram()) && highInfo.getEstimatedAssemblySize() >= minAssemblySize && profileSource.isInferred() &&
                        node.getTrueSuccessorProbability() > branchProbabilityThreshold) {
            applyProbability(method, node, trueSuccessor, branchProbabilityThreshold);
        }
        // With threshold 0.1, this fires for a true probability below 0.9 and passes 0.9. The
        // probability is read again, so this check sees any change the first call made.
        if (containsControlSink(highInfo.getBranchHistogram()) && lowInfo.getEstimatedAssemblySize() >= minAssemblySize && profileSource.isInferred() &&
                        node.getTrueSuccessorProbability() < 1 - branchProbabilityThreshold) {
            applyProbability(method, node, trueSuccessor, 1 - branchProbabilityThreshold);
        }
    }
}
