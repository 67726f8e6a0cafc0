// Stand-in for the language framework's API: only the members this project calls.
package com.oracle.truffle.api.library;

import com.oracle.truffle.api.nodes.Node;

/** The base of the libraries: a node that answers the messages of one library for receivers. */
public abstract class Library extends Node {

    protected Library() {
    }

    /** Whether this library instance may be used for the receiver. */
    public abstract boolean accepts(Object receiver);

    /** A cached library must be adopted into a tree before it is used. */
    protected final boolean assertAdopted() {
        return assertAdopted(this);
    }

    protected static boolean assertAdopted(Node node) {
        return !node.isAdoptable() || node.getParent() != null;
    }
}
