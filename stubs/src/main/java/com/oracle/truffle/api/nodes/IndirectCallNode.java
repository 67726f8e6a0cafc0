// Stand-in for the language framework's API: only the members this project calls.
package com.oracle.truffle.api.nodes;

import com.oracle.truffle.api.CallTarget;

/** Calls the call target given with each call. */
public final class IndirectCallNode extends Node {

    private static final IndirectCallNode UNCACHED = new IndirectCallNode();

    private IndirectCallNode() {
    }

    public static IndirectCallNode create() {
        return new IndirectCallNode();
    }

    public static IndirectCallNode getUncached() {
        return UNCACHED;
    }

    public Object call(CallTarget target, Object... arguments) {
        return target.call(arguments);
    }
}
