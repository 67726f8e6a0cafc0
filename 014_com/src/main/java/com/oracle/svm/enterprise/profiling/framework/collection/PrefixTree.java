package com.oracle.svm.enterprise.profiling.framework.collection;

import java.util.List;
import java.util.function.BiConsumer;

/**
 * Provides a general interface for traversing prefix trees.
 *
 * @param <T> the type of value shared by the nodes in the tree
 */
public interface PrefixTree<T> {
    interface Cursor<T> {
        CodePosition codePosition();

        Iterable<Cursor<T>> children();

        T value();

        /**
         * Visits this node before its children; each child's context adds the child's position as
         * callee on top of the parent's context.
         */
        default void topDown(CallingContext context, BiConsumer<CallingContext, T> callback) {
            callback.accept(context, this.value());
            for (var child : children()) {
                child.topDown(CallingContext.withCallee(child.codePosition(), context), callback);
            }
        }
    }

    List<Cursor<T>> roots();

    default void topDown(BiConsumer<CallingContext, T> callback) {
        for (var root : roots()) {
            // Each root starts from the empty context extended with the root's own position.
            root.topDown(CallingContext.withCallee(root.codePosition(), CallingContext.empty()), callback);
        }
    }
}
