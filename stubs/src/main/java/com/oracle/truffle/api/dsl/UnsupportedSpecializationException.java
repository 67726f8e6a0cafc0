// Stand-in for the language framework's API: only the members this project calls.
package com.oracle.truffle.api.dsl;

import com.oracle.truffle.api.nodes.Node;

/** No specialization of a node accepts the given values. */
public final class UnsupportedSpecializationException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public UnsupportedSpecializationException(Node node, Node[] suppliedNodes, Object... suppliedValues) {
        // Unlike Truffle, this stub keeps none of its arguments.
        super("Unsupported values " + java.util.Arrays.toString(suppliedValues) + (node == null ? "" : " for " + node.getClass().getSimpleName()));
    }
}
