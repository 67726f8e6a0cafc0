// Stand-in for the language framework's API: only the members this project calls.
package com.oracle.truffle.api.profiles;

import com.oracle.truffle.api.dsl.InlineSupport.InlineTarget;
import com.oracle.truffle.api.dsl.InlineSupport.StateField;
import com.oracle.truffle.api.nodes.Node;

/** Records, in one bit of its owner's state, whether a branch was ever taken. */
public final class InlinedBranchProfile {

    private static final InlinedBranchProfile UNCACHED = new InlinedBranchProfile(null);

    private final StateField state;

    private InlinedBranchProfile(StateField state) {
        this.state = state;
    }

    public static InlinedBranchProfile inline(InlineTarget target) {
        return new InlinedBranchProfile(target.getState(0, 1));
    }

    public static InlinedBranchProfile getUncached() {
        return UNCACHED;
    }

    public void enter(Node node) {
        if (state != null && state.get(node) == 0) {
            // Unlike the framework, first entry sets the bit without deoptimizing.
            state.set(node, 1);
        }
    }

    public void disable(Node node) {
        if (state != null) {
            state.set(node, 1);
        }
    }

    public void reset(Node node) {
        if (state != null) {
            state.set(node, 0);
        }
    }
}
