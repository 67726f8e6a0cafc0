// Stand-in for the compiler's API: only the members this project calls.
package com.oracle.graal.enterprise.cutoff;

/** A cutoff whose callee information can be computed again. */
public abstract class RefreshableCutoffNode extends CutoffNode {
}
