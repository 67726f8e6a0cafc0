// Stand-in for the language framework's API: only the members this project calls.
package com.oracle.truffle.api.nodes;

import com.oracle.truffle.api.CallTarget;
import com.oracle.truffle.api.TruffleLanguage;
import com.oracle.truffle.api.frame.VirtualFrame;

import java.util.concurrent.locks.ReentrantLock;

/** The root of a tree; it is made callable through its call target. */
public abstract class RootNode extends Node {

    final ReentrantLock lock = new ReentrantLock();
    private final TruffleLanguage<?> language;
    private CallTarget callTarget;

    protected RootNode(TruffleLanguage<?> language) {
        this.language = language;
    }

    protected abstract Object execute(VirtualFrame frame);

    public final synchronized CallTarget getCallTarget() {
        if (callTarget == null) {
            // A plain lambda here, not a runtime-made target.
            callTarget = arguments -> execute(() -> arguments);
        }
        return callTarget;
    }
}
