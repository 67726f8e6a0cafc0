/*
 * Defines a tree of values keyed by code positions. The default topDown visits each node before
 * its children. It passes a context whose head is the node's position and whose tail is the path
 * back to its root, built by prepending with withCallee.
 */
package com.oracle.svm.enterprise.profiling.framework.collection;

import java.util.List;
import java.util.function.BiConsumer;

public interface PrefixTree<T> {
    List<Cursor<T>> roots();

    default void topDown(BiConsumer<CallingContext, T> consumer) {
        for (Cursor<T> root : roots()) {
            root.topDown(CallingContext.withCallee(root.codePosition(), CallingContext.empty()), consumer);
        }
    }

    interface Cursor<T> {
        Iterable<Cursor<T>> children();

        CodePosition codePosition();

        T value();

        /**
         * The callee context already includes this node; each child receives it with the child's
         * own position prepended.
         */
        default void topDown(CallingContext callee, BiConsumer<CallingContext, T> consumer) {
            consumer.accept(callee, value());
            for (PrefixTree.Cursor<T> cursor : children()) {
                cursor.topDown(CallingContext.withCallee(cursor.codePosition(), callee), consumer);
            }
        }
    }
}
