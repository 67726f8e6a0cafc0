// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.graal.phases.preciseinline.priorityinline.nodes;

import java.util.ArrayList;
import java.util.List;

/** A call in the inliner's call tree, with the calls of its callee below it. */
public class CallTreeNode {
    private final List<CallTreeNode> children = new ArrayList<>();
    private boolean inlined;
    private boolean needsCostBenefitUpdate = true;

    public List<CallTreeNode> getChildren() {
        return children;
    }

    public void markInlined() {
        inlined = true;
        needsCostBenefitUpdate = false;
    }

    /** Whether the cost and benefit of this call are to be worked out again. */
    public boolean needsCostBenefitUpdate() {
        return needsCostBenefitUpdate;
    }
}
