package com.oracle.svm.enterprise.profiling.metadata.cctree;

import com.oracle.svm.core.heap.UnknownPrimitiveField;

public class CallContextLookup {

    /**
     * found is true here although node is null; isValid compares identity with this instance.
     */
    public static final CallContextLookup EMPTY = new CallContextLookup(null, true);

    /**
     * Found node or the deepest node on the path from the root in case we failed to find the node.
     */
    private final CallContextNode node;
    @UnknownPrimitiveField
    private final boolean found;

    public CallContextLookup(CallContextNode node, boolean found) {
        this.node = node;
        this.found = found;
    }

    public boolean isValid() {
        return this != EMPTY;
    }

    public CallContextNode getNode() {
        return node;
    }

    public boolean isFound() {
        return found;
    }
}
