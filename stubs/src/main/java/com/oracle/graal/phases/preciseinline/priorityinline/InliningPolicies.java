// Stand-in for the compiler's API: only the members this project calls.
package com.oracle.graal.phases.preciseinline.priorityinline;

import com.oracle.graal.enterprise.cutoff.CutoffNode;

/** The policies of priority inlining. */
public final class InliningPolicies {
    private InliningPolicies() {
    }

    /** Decides when inlining stops and how the queue is kept. */
    public interface Policy {
        boolean exceedsLimit(CutoffNode context, int nodeCount);

        void processQueue(InliningQueue queue);
    }

    /** Stops at a graph of the typical size and leaves the queue as it is. */
    public static class DefaultPolicy implements Policy {
        static final int TYPICAL_GRAPH_SIZE = 1200;

        @Override
        public boolean exceedsLimit(CutoffNode context, int nodeCount) {
            return nodeCount > TYPICAL_GRAPH_SIZE;
        }

        @Override
        public void processQueue(InliningQueue queue) {
        }
    }
}
