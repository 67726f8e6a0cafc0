// Stand-in for the language framework's API: only the members this project calls.
package com.oracle.truffle.api.nodes;

import com.oracle.truffle.api.CallTarget;

/** Calls one call target. */
public final class DirectCallNode extends Node {

    private final CallTarget target;

    private DirectCallNode(CallTarget target) {
        this.target = target;
    }

    public static DirectCallNode create(CallTarget target) {
        return new DirectCallNode(target);
    }

    public Object call(Object... arguments) {
        return target.call(arguments);
    }
}
