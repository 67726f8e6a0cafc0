/*
 * Exercises CallingContextForest, which stores payloads under calling contexts. Adding is
 * idempotent per context and payload key, a lookup returns the deepest stored match for a context,
 * and a traversal reports the contexts that hold payloads. The id supplier is called only when a
 * new payload is stored. After compress the forest refuses positions with large method ids.
 */
package com.oracle.svm.enterprise.profiling.framework.collection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class CallingContextForestTest {

    /**
     * Minimal payload whose identity is its key, so two Counters with the same key count as the
     * same payload.
     */
    static final class Counter extends CallingContextForest.Payload {
        private final String key;

        Counter(String key) {
            this.key = key;
        }

        @Override
        public String key() {
            return key;
        }

        @Override
        protected boolean sameAs(CallingContextForest.Payload other) {
            return key.equals(other.key());
        }
    }

    /**
     * Builds a context from method and bci pairs, callee first; an odd number of ints would throw
     * on the last index.
     */
    private static CallingContext context(int... methodAndBci) {
        List<CodePosition> positions = new ArrayList<>();
        for (int i = 0; i < methodAndBci.length; i += 2) {
            positions.add(new CodePosition(methodAndBci[i], methodAndBci[i + 1]));
        }
        return CallingContext.create(positions);
    }

    @Test
    void storesPayloadsOncePerContextAndFindsTheDeepestMatch() {
        CallingContextForest forest = new CallingContextForest();
        AtomicInteger ids = new AtomicInteger();
        // callee 1@4, called from 2@7, called from 3@0; a large method id goes to the table
        CallingContext full = context(1, 4, 2, 7, 3_000_000, 2000);
        int first = forest.addIfAbsent(full, new Counter("a"), ids::getAndIncrement);
        // A new but equal context with an equal payload key reuses the stored id 0, and the
        // supplier is not called.
        int again = forest.addIfAbsent(context(1, 4, 2, 7, 3_000_000, 2000), new Counter("a"), ids::getAndIncrement);
        int other = forest.addIfAbsent(full, new Counter("b"), ids::getAndIncrement);
        // The one-frame context 1@4 is a context of its own, so payload "a" is stored again under
        // a new id.
        int shorter = forest.addIfAbsent(context(1, 4), new Counter("a"), ids::getAndIncrement);
        assertEquals(0, first);
        assertEquals(first, again);
        assertEquals(1, other);
        assertEquals(2, shorter);
        // Four adds drew only three ids.
        assertEquals(3, ids.get());

        CallingContextForest.BestFit exact = forest.findBestFit(full);
        assertTrue(exact.fullyMatchedCallingContext());
        assertEquals(2, exact.calleeContext().size());
        List<String> keys = new ArrayList<>();
        // Both payloads stored under the full context are found, each with the id it received when
        // added.
        exact.cursor().forEachPayload(p -> keys.add(p.key() + p.value()));
        assertEquals(List.of("a0", "b1"), keys);

        // The first two frames agree with the stored context but the outermost 9@9 does not, so
        // the match is reported as partial.
        CallingContextForest.BestFit partial = forest.findBestFit(context(1, 4, 2, 7, 9, 9));
        assertFalse(partial.fullyMatchedCallingContext());
        List<Integer> withCallers = new ArrayList<>();
        // Starting at 1@4, the node's own payload 2 comes first, followed by 0 and 1, which are
        // stored under the longer context that has 1@4 as callee.
        forest.findBestFit(context(1, 4)).cursor().forEachPayloadWithCallers(p -> withCallers.add(p.value()));
        assertEquals(List.of(2, 0, 1), withCallers);
        // A callee that was never added has no match, and the result is null rather than an empty
        // fit.
        assertNull(forest.findBestFit(context(5, 5)));

        List<String> contexts = new ArrayList<>();
        forest.forEach((cursor, cc) -> {
            StringBuilder sb = new StringBuilder();
            cc.traverseFromCallee(cp -> sb.append(cp.methodID()).append('@').append(cp.bci()).append(' '));
            contexts.add(sb.toString().trim());
        });
        // Only contexts that hold payloads are visited: two, not one per frame.
        assertEquals(2, contexts.size());
        assertTrue(contexts.contains("1@4"), contexts.toString());
        // The large method id is read back as the full value 3000000.
        assertEquals(1, contexts.stream().filter(s -> s.contains("3000000@2000")).count(), contexts.toString());
    }

    @Test
    void compressedForestRefusesNewLargePositions() {
        CallingContextForest forest = new CallingContextForest();
        forest.addIfAbsent(context(4_000_000, 1), new Counter("a"), () -> 7);
        // After compress, looking up a large method id that was stored earlier throws
        // IllegalStateException, and adding a new one also throws.
        forest.compress();
        assertThrows(IllegalStateException.class, () -> forest.findBestFit(context(4_000_000, 1)));
        assertThrows(Throwable.class, () -> forest.addIfAbsent(context(5_000_000, 1), new Counter("a"), () -> 8));
    }
}
