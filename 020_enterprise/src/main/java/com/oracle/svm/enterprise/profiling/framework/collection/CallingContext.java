package com.oracle.svm.enterprise.profiling.framework.collection;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

/**
 * Represents a calling history starting from some leaf vertex to the some root vertex of execution.
 */
public abstract class CallingContext {
    /**
     * Returns empty calling context.
     */
    public static CallingContext empty() {
        // Shared singleton. Callers compare against it with == to detect the end of a chain.
        return EmptyCallingContext.INSTANCE;
    }

    /**
     * Creates a new instance of {@link CallingContext}, starting with first element.
     *
     * @param records records
     * @return new instance.
     */
    public static CallingContext create(List<CodePosition> records) {
        // The list is copied into an array. Element 0 becomes the head, that is, the callee.
        return new ArrayBackedCallingContext(records);
    }

    /**
     * Returns new calling context with {@code callee}. That is tail of the produced calling context is
     * {@code tail} and the head is {@code callee}.
     *
     * @param callee the position called from the head of {@code tail}
     * @param tail   which be returned as the calling parent
     * @return new calling context
     */
    public static CallingContext withCallee(CodePosition callee, CallingContext tail) {
        // O(1) cons. The callee becomes the head and tail is kept as its caller chain.
        return new PrependedHeadTailCallingContext(callee, tail);
    }

    /**
     * Returns new calling context with {@code head} added as the outermost caller of
     * {@code caller}. Traversal from the callee visits {@code caller} first and then {@code head}.
     *
     * @param caller the context traversed before {@code head}
     * @param head   which be returned by {@link #head()}
     * @return new calling context
     */
    public static CallingContext withCaller(CallingContext caller, CodePosition head) {
        // Traversal order here is caller first, then head. tail() is unsupported on the result.
        return new AppendedHeadTailCallingContext(head, caller);
    }

    /**
     * Ability to traverse calling context from the callee to the caller.
     */
    public abstract void traverseFromCallee(Consumer<CodePosition> consumer);

    /**
     * The tail of the calling context is first caller of the particular position.
     *
     * @see #head()
     */
    public abstract CallingContext tail();

    /**
     * The head of the calling context is the position in the code.
     *
     * @see #tail()
     */
    public abstract CodePosition head();

    public abstract boolean isEmpty();

    private static class EmptyCallingContext extends CallingContext {
        private static final CallingContext INSTANCE = new EmptyCallingContext();

        private static IndexOutOfBoundsException indexOutOfBounds() {
            return new IndexOutOfBoundsException("Operation not allowed on empty calling context");
        }

        @Override
        public void traverseFromCallee(Consumer<CodePosition> consumer) {
            // Nothing to do here.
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

    /**
     * An immutable array view from offset to the end. Tail views share the same array, so tail()
     * does not copy it.
     */
    private static final class ArrayBackedCallingContext extends CallingContext {
        private final CodePosition[] context;
        private final int offset;

        private ArrayBackedCallingContext(List<CodePosition> records) {
            context = records.toArray(CodePosition[]::new);
            offset = 0;
        }

        /**
         * offset must point at an existing element. Empty remainders are represented by empty()
         * instead.
         */
        private ArrayBackedCallingContext(CodePosition[] context, int offset) {
            if (offset < 0 || offset >= context.length) {
                throw new IllegalArgumentException();
            }

            this.context = context;
            this.offset = offset;
        }

        /**
         * Complexity: linear.
         */
        @Override
        public void traverseFromCallee(Consumer<CodePosition> consumer) {
            for (int i = offset; i < context.length; ++i) {
                consumer.accept(context[i]);
            }
        }

        /**
         * Complexity: constant.
         */
        @Override
        public CallingContext tail() {
            int nextOffset = offset + 1;
            // At the last element, returns the shared empty instance so that == comparisons
            // against empty() still work.
            if (nextOffset >= context.length) {
                return empty();
            }

            return new ArrayBackedCallingContext(context, nextOffset);
        }

        @Override
        public CodePosition head() {
            // Only reachable for a context created from an empty list, since offsets are always in
            // range otherwise.
            if (context.length == 0) {
                throw EmptyCallingContext.indexOutOfBounds();
            }
            return context[offset];
        }

        @Override
        public boolean isEmpty() {
            return context.length - offset == 0;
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
            // A null tail would end traversal with an NPE, so the constructor rejects it early.
            Objects.requireNonNull(tail, "Tail should not be null, use CallingContext.empty instead");
            this.tail = tail;
        }

        /**
         * Complexity: linear.
         */
        @Override
        public void traverseFromCallee(Consumer<CodePosition> consumer) {
            consumer.accept(this.position);
            tail.traverseFromCallee(consumer);
        }

        /**
         * Complexity: constant.
         */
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
     * The stored context is visited before position. This gives caller-to-callee order when
     * contexts are built up with withCaller.
     */
    private static class AppendedHeadTailCallingContext extends CallingContext {
        private final CodePosition position;
        private final CallingContext tail;

        AppendedHeadTailCallingContext(CodePosition position, CallingContext tail) {
            this.position = position;
            this.tail = tail;
        }

        /**
         * Complexity: linear.
         */
        @Override
        public void traverseFromCallee(Consumer<CodePosition> consumer) {
            tail.traverseFromCallee(consumer);
            consumer.accept(this.position);
        }

        @Override
        public CallingContext tail() {
            throw new UnsupportedOperationException();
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
}
