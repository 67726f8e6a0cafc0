package com.oracle.truffle.nfi.backend.panama;

import com.oracle.truffle.api.frame.VirtualFrame;
import com.oracle.truffle.api.nodes.Node;

/** Gives the function that a closure calls: a fixed one, or the one its call passes first. */
abstract class ClosureArgumentNode extends Node {

    /**
     * This returns the function that the closure runs.
     */
    abstract Object execute(VirtualFrame frame);

    static final class ConstArgumentNode extends ClosureArgumentNode {

        private final Object value;

        ConstArgumentNode(Object value) {
            this.value = value;
        }

        @Override
        Object execute(VirtualFrame frame) {
            // The frame's first argument is ignored here; the function is fixed.
            return value;
        }
    }

    static final class GetArgumentNode extends ClosureArgumentNode {

        @Override
        Object execute(VirtualFrame frame) {
            // upcall always places the function in slot 0, ahead of the native arguments.
            return frame.getArguments()[0];
        }
    }
}
