// Stand-in for the language framework's API: only the members this project calls.
package com.oracle.truffle.api.profiles;

import com.oracle.truffle.api.dsl.InlineSupport.InlineTarget;
import com.oracle.truffle.api.dsl.InlineSupport.StateField;
import com.oracle.truffle.api.nodes.Node;

/** Records, in two bits of its owner's state, which outcomes a condition had. */
public final class InlinedConditionProfile {

    private static final InlinedConditionProfile UNCACHED = new InlinedConditionProfile(null);

    private final StateField state;

    private InlinedConditionProfile(StateField state) {
        this.state = state;
    }

    public static InlinedConditionProfile inline(InlineTarget target) {
        return new InlinedConditionProfile(target.getState(0, 2));
    }

    public static InlinedConditionProfile getUncached() {
        return UNCACHED;
    }

    /** Returns the value, after noting it: bit 0 for true, bit 1 for false. */
    public boolean profile(Node node, boolean value) {
        if (state != null) {
            int seen = state.get(node);
            int bit = value ? 0b01 : 0b10;
            if ((seen & bit) == 0) {
                // A newly seen outcome sets its bit without deoptimizing, unlike the framework.
                state.set(node, seen | bit);
            }
        }
        return value;
    }

    /** Marks both outcomes as seen, so that the profile no longer changes. */
    public void disable(Node node) {
        if (state != null) {
            state.set(node, 0b11);
        }
    }

    public void reset(Node node) {
        if (state != null) {
            state.set(node, 0);
        }
    }
}
