// Stand-in for the language framework's API: only the members this project calls.
package com.oracle.truffle.api.nodes;

/**
 * The node a call on an uncached (parentless) node counts against, one per thread.
 */
public final class EncapsulatingNodeReference {

    private static final ThreadLocal<EncapsulatingNodeReference> CURRENT = ThreadLocal.withInitial(EncapsulatingNodeReference::new);

    private Node node;

    private EncapsulatingNodeReference() {
    }

    public static EncapsulatingNodeReference getCurrent() {
        return CURRENT.get();
    }

    /** Sets the node and returns the one set before. */
    public Node set(Node newNode) {
        Node previous = node;
        node = newNode;
        return previous;
    }
}
