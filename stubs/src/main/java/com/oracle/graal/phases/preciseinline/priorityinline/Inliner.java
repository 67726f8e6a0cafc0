// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.graal.phases.preciseinline.priorityinline;

import com.oracle.graal.phases.preciseinline.priorityinline.nodes.CallTreeNode;

public class Inliner {

    public static class Policy {
    }

    public static class DefaultPolicy extends Policy {

        public boolean shouldInline(CallTreeNode node, int expansionRound) {
            return false;
        }

        public void analyzeCostBenefit(CallTree callTree) {
        }
    }
}
