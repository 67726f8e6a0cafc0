package com.oracle.svm.enterprise.core.auximage;

import com.oracle.svm.core.heap.ReferenceAccess;
import com.oracle.svm.core.heap.RestrictHeapAccess;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.function.Function;

import jdk.graal.compiler.word.Word;

import org.graalvm.word.Pointer;

/**
 * The ObjectGraphWalker walks the references of queued objects. Callers use
 * {@link #enqueue(Object) enqueue} to mark objects as needing processing. Use
 * {@link #processQueue(ReferenceConsumer)} to perform the work of visiting object's fields.
 */
final class ObjectGraphWalker {

    /**
     * Consumes each reference fetched during a walk.
     */
    interface ReferenceConsumer {
        void traverseReference(Object fromObj, Object toObj);
    }

    private final Function<Object, ReferenceWalker> visitorFactory;

    private final CollectingVisitor visitor = new CollectingVisitor();

    private final Queue<Object> pending = new ArrayDeque<>();

    /**
     * References are collected per pass into this fixed buffer because object inspection runs
     * under a no-allocation restriction.
     */
    private final Object[] buffer = new Object[512];

    /**
     * Thrown from collect to abort a walk when the buffer is full; the stack trace is suppressed
     * and a single instance is reused so throwing never allocates.
     */
    private static final class OverflowSignal extends RuntimeException {

        private static final long serialVersionUID = 1L;

        @Override
        public Throwable fillInStackTrace() {
            return this;
        }
    }

    private static final OverflowSignal OVERFLOW_SIGNAL = new OverflowSignal();

    /**
     * The number of references collected into the buffer in the current pass.
     */
    private int collected = 0;

    /**
     * The number of references to skip. Exists to enable resuming a walk when the buffer is
     * exhausted.
     */
    private int skipLimit = 0;

    /**
     * The number of references skipped so far in the current pass; reset at the start of each
     * pass.
     */
    private int skipped = 0;

    private final class CollectingVisitor extends InteriorReferenceVisitor {
        @Override
        public void visitMonitor(Object obj, int offset, boolean compressed) {
        }

        @Override
        public void visitDiscoveredField(Object obj, int offset, boolean compressed) {
        }

        @Override
        public void visitReferent(Object obj, int offset, boolean compressed, Object referent) {
            collect(referent);
        }

        @Override
        public void visitDiscovered(Object obj, int offset, boolean compressed, Object discovered) {
            collect(discovered);
        }

        @Override
        public void visitElements(Object obj, int offset, boolean compressed, int step, int count) {
            var start = offset;
            var size = count;

            /* Bail on previously visited elements. */
            var skip = skipLimit - skipped;

            if (skip > 0) {
                // Only non-null elements count as skipped, so read each slot while passing over
                // the part already handled.
                Pointer skipPtr = Word.objectToUntrackedPointer(obj).add(start);
                while (size > 0 && skipped < skipLimit) {
                    if (ReferenceAccess.singleton().readObjectAt(skipPtr, compressed) != null) {
                        skipped++;
                    }
                    skipPtr = skipPtr.add(step);
                    /* Fast-forward to the first unvisited element. */
                    start += step;
                    size--;
                }
            }

            Pointer ptr = Word.objectToUntrackedPointer(obj).add(start);
            Pointer limit = ptr.add(Word.unsigned(step).multiply(size));
            while (ptr.belowThan(limit)) {
                collect(ReferenceAccess.singleton().readObjectAt(ptr, compressed));
                ptr = ptr.add(step);
            }
        }

        /**
         * Nulls are ignored here and are not counted toward skipLimit, so the skip count only
         * tracks non-null references.
         */
        private void collect(Object obj) {
            if (obj == null) {
                return;
            }

            /* Skip objects seen in earlier passes. */
            if (skipped < skipLimit) {
                skipped++;
                return;
            }

            /* Propagate to the caller that we filled the buffer. */
            if (collected >= buffer.length) {
                throw OVERFLOW_SIGNAL;
            }

            buffer[collected] = obj;
            collected++;
        }
    }

    ObjectGraphWalker(Function<Object, ReferenceWalker> visitorFactory) {
        this.visitorFactory = visitorFactory;
    }

    boolean isQueueEmpty() {
        return pending.isEmpty();
    }

    /**
     * Enqueue the specified {@link Object object} for reference walking. The reference walker
     * created by the {@link #visitorFactory} is responsible for determining how the walker navigates
     * the object graph from the starting point of {@code obj}.
     */
    void enqueue(Object obj) {
        pending.add(obj);
    }

    /**
     * Perform the reference walk that has been queued. Each reference observed is passed to the
     * {@link ReferenceConsumer#traverseReference reference consumer}, which determines how this
     * reference should be handled.
     */
    void processQueue(ReferenceConsumer consumer) {
        while (!pending.isEmpty()) {
            var folded = pending.poll();

            /* Buffer is empty; no references have been skipped in earlier passes. */
            skipLimit = 0;
            collected = 0;

            // Each pass rewalks the same object from the start, skipping the references delivered
            // in earlier passes, until a walk completes without overflow.
            do {
                /* Resume visitation at the first unvisited reference. */
                skipLimit += collected;
                skipped = 0;

                /* Buffer is empty; no references have been collected this pass. */
                collected = 0;

                boolean overflow = tryVisit(visitorFactory.apply(folded), folded);

                // Buffered references are handed over even on overflow, before the next pass
                // reuses the buffer.
                for (var i = 0; i < collected; i++) {
                    consumer.traverseReference(folded, buffer[i]);
                }

                if (!overflow) {
                    break;
                }
            } while (true);
        }
    }

    /**
     * Visits the references of {@code value}; returns {@code true} if the buffer filled up before
     * the walk finished.
     */
    @RestrictHeapAccess(access = RestrictHeapAccess.Access.NO_ALLOCATION, reason = "Must not allocate while inspecting an object.")
    private boolean tryVisit(ReferenceWalker walker, Object value) {
        try {
            walker.visitReferences(value, visitor);
            return false;
        } catch (OverflowSignal backoutSignal) {
            return true;
        }
    }
}
