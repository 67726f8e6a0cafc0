// Stand-in for the compiler's API: only the members this project calls.
package com.oracle.graal.enterprise.cutoff;

/** A node of the call tree where inlining may stop; candidates may still be inlined. */
public abstract class CutoffNode {
    private boolean candidate = true;

    public boolean isCandidate() {
        return candidate;
    }

    /** Recomputes what the node knows of its callee. */
    public void refresh() {
    }
}
