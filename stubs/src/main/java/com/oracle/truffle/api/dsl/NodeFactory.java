// Stand-in for the language framework's API: only the members this project calls.
package com.oracle.truffle.api.dsl;

import com.oracle.truffle.api.nodes.Node;

import java.util.List;

/** Creates the nodes of one node class. */
public interface NodeFactory<T> {

    T createNode(Object... arguments);

    Class<T> getNodeClass();

    List<List<Class<?>>> getNodeSignatures();

    List<Class<? extends Node>> getExecutionSignature();

    default T getUncachedInstance() {
        throw new UnsupportedOperationException(getNodeClass().getName() + " has no uncached version.");
    }
}
