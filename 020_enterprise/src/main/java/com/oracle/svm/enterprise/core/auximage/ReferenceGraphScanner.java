/*
 * Works through a FIFO queue of roots. Each root is scanned by the HeapObjectScanner that the
 * function yields for it, and its non-null targets are collected into a fixed buffer. Each
 * buffered target is then passed with its root to the consumer. Monitor and discovered-link edges
 * are not collected. When a root has more targets than the buffer holds, it is rescanned until a
 * pass fits, and each pass skips the targets already delivered.
 */
package com.oracle.svm.enterprise.core.auximage;

import com.oracle.svm.core.heap.RestrictHeapAccess;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.function.Function;

final class ReferenceGraphScanner {
    private final Function<Object, HeapObjectScanner> objectToVisitor;

    private final EdgeCollector edgeCollector = new EdgeCollector();

    private final Queue<Object> pending = new ArrayDeque<>();

    /**
     * The fixed capacity means at most 128 targets are delivered per pass.
     */
    private final Object[] edgeBuffer = new Object[128];
    private int edgeCount = 0;
    private boolean overflowed = false;
    /**
     * alreadySeen counts targets delivered in earlier passes for the current root, and seenSoFar
     * counts how many of those this pass has skipped.
     */
    private int alreadySeen = 0;
    private int seenSoFar = 0;

    ReferenceGraphScanner(Function<Object, HeapObjectScanner> objectToVisitor) {
        this.objectToVisitor = objectToVisitor;
    }

    boolean isDone() {
        return pending.isEmpty();
    }

    void enqueue(Object obj) {
        pending.add(obj);
    }

    void drain(ReferenceConsumer consumer) {
        while (!pending.isEmpty()) {
            Object root = pending.poll();
            // start fresh for each root
            alreadySeen = 0;
            edgeCount = 0;
            /*
             * The object is rescanned as long as the edge buffer overflows; each pass skips the
             * edges already handed to the consumer in earlier passes.
             */
            do {
                overflowed = false;
                // Example: a root with 300 targets takes three passes. The first delivers 128. The
                // second skips 128 and delivers 128. The third skips 256 and delivers 44 without
                // overflowing.
                alreadySeen += edgeCount;
                seenSoFar = 0;
                edgeCount = 0;
                var current = objectToVisitor.apply(root);
                visit(current, edgeCollector, root);
                // it will process all collected edges
                for (int i = 0; i < edgeCount; i++) {
                    // The consumer runs only after the scan, outside the no-allocation region.
                    consumer.traverseReference(root, edgeBuffer[i]);
                }
            } while (overflowed);
        }
    }

    /**
     * Allocation is forbidden during the scan, so targets go into the preallocated buffer.
     */
    @RestrictHeapAccess(access = RestrictHeapAccess.Access.NO_ALLOCATION, reason = "Must not allocate while inspecting an object.")
    private static void visit(HeapObjectScanner objectHandler, ReferenceEdgeVisitor visitor, Object object) {
        objectHandler.scanObject(object, visitor);
    }

    interface ReferenceConsumer {
        void traverseReference(Object parent, Object referent);
    }

    private final class EdgeCollector implements ReferenceEdgeVisitor {
        boolean hasRoom() {
            return !overflowed;
        }

        @Override
        public boolean visitMonitor(Object container, int index, boolean compressed, Object target) {
            return hasRoom();
        }

        @Override
        public boolean visitDiscovered(Object container, int index, boolean compressed, Object target) {
            return hasRoom();
        }

        @Override
        public boolean visitReferent(Object container, int index, boolean compressed, Object target) {
            return visitEdge(container, index, compressed, target);
        }

        @Override
        public boolean visitEdge(Object container, int index, boolean compressed, Object target) {
            if (target != null) {
                // Skipping by count relies on every pass reporting the same targets in the same
                // order.
                if (seenSoFar < alreadySeen) {
                    // skipped - already seen in previous iterations
                    seenSoFar++;
                } else if (edgeCount < edgeBuffer.length) {
                    // have not seen it yet, can proceed
                    edgeBuffer[edgeCount] = target;
                    edgeCount++;
                } else {
                    // overflow, signal by false return
                    overflowed = true;
                }
            }
            // Once overflow is set this returns false, and drain then rescans the root.
            return hasRoom();
        }
    }
}
