/*
 * Supplies a priority inlining policy that inlines eagerly instead of ranking calls. Its
 * registered handler visits every call tree node marked as a candidate and inlines those that are
 * InlinableCallTreeNodes, while shouldInline answers false for every node.
 */
package com.oracle.svm.enterprise.hosted.phases.priorityinline;

import com.oracle.graal.phases.preciseinline.priorityinline.DefaultPolicyFactory;
import com.oracle.graal.phases.preciseinline.priorityinline.InliningPolicies;
import com.oracle.graal.phases.preciseinline.priorityinline.PriorityInliner;
import com.oracle.graal.phases.preciseinline.priorityinline.nodes.CallTreeNode;
import com.oracle.graal.phases.preciseinline.priorityinline.nodes.InlinableCallTreeNode;

import jdk.graal.compiler.options.OptionValues;

public class SubstrateInlineAllPolicyFactory extends DefaultPolicyFactory {

    @Override
    public InliningPolicies.Policy createInlinePolicy(OptionValues options) {
        return new InlineAllPolicy();
    }

    private static class InlineAllPolicy extends InliningPolicies.BasePolicy {

        private static void inlineIfNeeded(CallTreeNode node) {
            if (node instanceof InlinableCallTreeNode) {
                node.inline();
            }
        }

        @Override
        public boolean shouldInline(CallTreeNode node, int nodeCount) {
            // Inlining by this policy happens only through the handler registered below, never
            // through this query.
            return false;
        }

        @Override
        public void registerInlineHandlers(PriorityInliner priorityInline) {
            // Candidate nodes that are not InlinableCallTreeNodes are skipped rather than inlined.
            priorityInline.forEachNode(CallTreeNode::isCandidate, InlineAllPolicy::inlineIfNeeded);
        }
    }

}
