/*
 * Registers, as a hosted-only PolicyFactory service, an inliner policy that never approves a node
 * through shouldInline. Instead, during cost-benefit analysis it walks the call tree in post-order
 * over the nodes that need a cost-benefit update and marks each ParentNode among them as inlined.
 * Nodes that are not ParentNode instances are visited but left unmarked, so inlining follows only
 * the parent nodes of the tree.
 */
package com.oracle.svm.enterprise.hosted.phases.priorityinline;

import com.oracle.graal.phases.preciseinline.priorityinline.CallTree;
import com.oracle.graal.phases.preciseinline.priorityinline.DefaultPolicyFactory;
import com.oracle.graal.phases.preciseinline.priorityinline.Inliner;
import com.oracle.graal.phases.preciseinline.priorityinline.PolicyFactory;
import com.oracle.graal.phases.preciseinline.priorityinline.nodes.CallTreeNode;
import com.oracle.graal.phases.preciseinline.priorityinline.nodes.ParentNode;

import jdk.graal.compiler.options.OptionValues;
import jdk.graal.compiler.serviceprovider.ServiceProvider;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

@Platforms(Platform.HOSTED_ONLY.class)
@ServiceProvider(PolicyFactory.class)
public class SubstrateInlineAllPolicyFactory extends DefaultPolicyFactory {
    @Override
    public Inliner.Policy createInlinerPolicy(OptionValues options) {
        // Each call returns a new policy, and the policy class declares no fields of its own.
        return new SubstrateInlineAllPolicy();
    }

    private static final class SubstrateInlineAllPolicy extends Inliner.DefaultPolicy {

        private static void benefitPerCostAnalysis(CallTreeNode node) {
            // Only ParentNode instances are marked, and other node kinds reached by the traversal
            // are ignored.
            if (node instanceof ParentNode) {
                node.markInlined();
            }
        }

        /**
         * Returns {@code false} for all nodes.
         */
        @Override
        public boolean shouldInline(CallTreeNode node, int expansionRound) {
            return false;
        }

        @Override
        public void analyzeCostBenefit(CallTree callTree) {
            // mark every parent node that needs an update as inlined
            callTree.filteredPostOrder(CallTreeNode::needsCostBenefitUpdate, SubstrateInlineAllPolicy::benefitPerCostAnalysis);
        }

    }
}
