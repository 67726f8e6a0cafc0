/*
 * Supplies the priority inliner with a policy that never reports a size limit as exceeded. Its
 * queue processing refreshes the candidate cutoff nodes that support refreshing. createPolicy
 * ignores the options and returns a new policy on each call.
 */
package com.oracle.svm.enterprise.hosted.phases;

import com.oracle.graal.enterprise.cutoff.CutoffNode;
import com.oracle.graal.enterprise.cutoff.RefreshableCutoffNode;
import com.oracle.graal.phases.preciseinline.priorityinline.DefaultPolicyFactory;
import com.oracle.graal.phases.preciseinline.priorityinline.InliningPolicies;
import com.oracle.graal.phases.preciseinline.priorityinline.InliningQueue;

import jdk.graal.compiler.options.OptionValues;

public class HostedPolicyFactory extends DefaultPolicyFactory {
    @Override
    public InliningPolicies.Policy createPolicy(OptionValues options) {
        return new HostedPolicy();
    }

    private static class HostedPolicy extends InliningPolicies.DefaultPolicy {

        /**
         * Only RefreshableCutoffNode instances get refreshed; other cutoff kinds are left as they
         * are.
         */
        private static void applyIfPresent(CutoffNode node) {
            if (node instanceof RefreshableCutoffNode) {
                node.refresh();
            }
        }

        @Override
        public boolean exceedsLimit(CutoffNode context, int nodeCount) {
            // The answer is false whatever the context and node count, so this check never stops
            // the policy on node count.
            return false;
        }

        @Override
        public void processQueue(InliningQueue queue) {
            // The queue gets isCandidate as the filter and applyIfPresent as the action.
            queue.visit(CutoffNode::isCandidate, HostedPolicy::applyIfPresent);
        }
    }
}
