/*
 * Represents a call stack read from the callee (the head) towards its callers through head() and
 * tail(). There are four variants. One is a shared empty instance, one is an array view with a
 * start offset, one prepends a callee to a context, and one appends a caller at the outer end.
 * Variants nest freely, because each tail may be any CallingContext. traverseFromCallee and
 * isEmpty work on every variant. The appended variant rejects head() and tail(), so contexts built
 * with withCaller can only be traversed.
 */
package com.oracle.svm.enterprise.profiling.framework.collection;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

public abstract class CallingContext {
    /**
     * A single shared instance is returned, so identity checks such as current !=
     * CallingContext.empty() work as end tests.
     */
    public static CallingContext empty() {
        return EmptyCallingContext.INSTANCE;
    }

    /**
     * The list is copied into an array, so later changes to the list are not seen by the context.
     */
    public static CallingContext create(List<CodePosition> callingContext) {
        return new ArrayBackedCallingContext(callingContext);
    }

    public static CallingContext withCallee(CodePosition callee, CallingContext callers) {
        return new PrependedHeadTailCallingContext(callee, callers);
    }

    /**
     * The callers context comes first and the new caller is placed after it, at the outer end.
     * traverseFromCallee visits the callers context before this caller.
     */
    public static CallingContext withCaller(CallingContext callers, CodePosition caller) {
        return new AppendedHeadTailCallingContext(caller, callers);
    }

    public abstract void traverseFromCallee(Consumer<CodePosition> action);

    public abstract CallingContext tail();

    public abstract CodePosition head();

    public abstract boolean isEmpty();

    private static final class EmptyCallingContext extends CallingContext {

        private static final CallingContext INSTANCE = new EmptyCallingContext();

        /**
         * The exception is returned rather than thrown, so callers can write throw
         * indexOutOfBounds() and the compiler sees the method end.
         */
        private static IndexOutOfBoundsException indexOutOfBounds() {
            return new IndexOutOfBoundsException("Operation not allowed on empty calling context");
        }

        @Override
        public void traverseFromCallee(Consumer<CodePosition> action) {
            // nothing to do
        }

        @Override
        public CallingContext tail() {
            throw indexOutOfBounds();
        }

        @Override
        public CodePosition head() {
            throw indexOutOfBounds();
        }

        @Override
        public boolean isEmpty() {
            return true;
        }
    }

    private static final class ArrayBackedCallingContext extends CallingContext {

        private final CodePosition[] context;
        private final int offset;

        private ArrayBackedCallingContext(List<CodePosition> callingContext) {
            this.context = callingContext.toArray(CodePosition[]::new);
            this.offset = 0;
        }

        private ArrayBackedCallingContext(CodePosition[] context, int offset) {
            // A view must start at a valid element, so views are never empty. Past the last
            // element, tail() returns empty() instead of building a view.
            if (offset < 0 || offset >= context.length) {
                throw new IllegalArgumentException();
            }
            this.context = context;
            this.offset = offset;
        }

        @Override
        public void traverseFromCallee(Consumer<CodePosition> action) {
            for (int i = offset; i < context.length; i++) {
                action.accept(context[i]);
            }
        }

        @Override
        public CallingContext tail() {
            int toAdd = offset + 1;
            // Example: for length 3 and offset 2, toAdd is 3, which ends the array, so empty() is
            // returned.
            if (toAdd >= context.length) {
                return empty();
            }
            return new ArrayBackedCallingContext(context, toAdd);
        }

        @Override
        public CodePosition head() {
            // Only an instance built from an empty list has length 0; views always have a valid
            // offset.
            if (context.length == 0) {
                throw EmptyCallingContext.indexOutOfBounds();
            }
            return context[offset];
        }

        @Override
        public boolean isEmpty() {
            // This is true only for an instance built from an empty list, since views always have
            // elements left.
            return (context.length - offset) == 0;
        }

        @Override
        public String toString() {
            return "CallingContext{" +
                    "context=" + Arrays.toString(context) +
                    ", offset=" + offset +
                    '}';
        }
    }

    private static final class PrependedHeadTailCallingContext extends CallingContext {

        private final CodePosition position;
        private final CallingContext tail;

        private PrependedHeadTailCallingContext(CodePosition position, CallingContext tail) {
            this.position = position;
            // A null tail is rejected, because empty() must end each chain so that traversal and
            // tail walks stop.
            Objects.requireNonNull(tail, "Tail should not be null, use CallingContext.empty instead");
            this.tail = tail;
        }

        @Override
        public void traverseFromCallee(Consumer<CodePosition> action) {
            action.accept(position);
            tail.traverseFromCallee(action);
        }

        @Override
        public CallingContext tail() {
            return tail;
        }

        @Override
        public CodePosition head() {
            return position;
        }

        @Override
        public boolean isEmpty() {
            return false;
        }
    }

    /**
     * Traversal visits the tail first and then this position. Example:
     * withCaller(withCaller(empty(), a), b) is traversed as a, then b.
     */
    private static class AppendedHeadTailCallingContext extends CallingContext {
        private final CodePosition position;
        private final CallingContext tail;

        AppendedHeadTailCallingContext(CodePosition position, CallingContext tail) {
            this.position = position;
            this.tail = tail;
        }

        @Override
        public void traverseFromCallee(Consumer<CodePosition> action) {
            tail.traverseFromCallee(action);
            action.accept(position);
        }

        @Override
        public CallingContext tail() {
            // This variant offers no head or tail; only traversal and isEmpty work on it.
            throw new UnsupportedOperationException();
        }

        @Override
        public CodePosition head() {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean isEmpty() {
            return false;
        }
    }
}
