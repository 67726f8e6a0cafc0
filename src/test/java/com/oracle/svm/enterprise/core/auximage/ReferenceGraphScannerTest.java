/*
 * Builds fake persisted code holding 300 object references, each offset signed to mark
 * compression. 290 of them sit at offsets in the code bytes and 10 in the data bytes. One test
 * lets the scanner drain both arrays through the array scanners that replaceObjects registers. It
 * checks that referents come out once each, in order, with the right parent. The other test scans
 * the data array directly with an edge visitor. It checks the reported index and compression, and
 * that the scan stops when the visitor returns false.
 */
package com.oracle.svm.enterprise.core.auximage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.svm.core.config.ObjectLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.graalvm.nativeimage.ImageSingletons;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The references that persisted code holds in its bytes, found as the writer's scan finds them. */
class ReferenceGraphScannerTest {
    /**
     * Code offsets lie below this value and data offsets start at it: reference 290 is at 512 and
     * reference 291 at 513.
     */
    private static final int PRIMARY_LENGTH = 512;

    @BeforeEach
    void objectLayout() {
        // ImageSingletons keeps its entries across tests, so the layout is added only the first
        // time.
        if (!ImageSingletons.contains(ObjectLayout.class)) {
            ImageSingletons.add(ObjectLayout.class, new ObjectLayout());
        }
    }

    /** 290 references in the code and 10 in the data section; odd ones stored compressed. */
    private static UnsafeAccess codeWithReferences(Object[] values) {
        int[] offsets = new int[values.length];
        for (int i = 0; i < values.length; i++) {
            // Reference i sits at offset i in the code when i < 290; the rest go to PRIMARY_LENGTH
            // plus i - 290, so i = 295 lands at 517.
            int offset = i < 290 ? i : PRIMARY_LENGTH + (i - 290);
            // Odd-numbered references are marked compressed through the sign of their offset.
            offsets[i] = UnsafeAccess.applySign(offset, i % 2 == 1);
            // Fills the caller's array as a side effect, so the test can compare referents against
            // these values in order.
            values[i] = "value" + i;
        }
        return new UnsafeAccess(new byte[400], PRIMARY_LENGTH, new byte[64], offsets, values);
    }

    @Test
    void drainDeliversEveryReferenceOnceInOrderAcrossBufferOverflows() {
        Object[] values = new Object[300];
        UnsafeAccess code = codeWithReferences(values);
        RuntimeCodeCompilationSupport.AccessImpl access = new RuntimeCodeCompilationSupport.AccessImpl();
        // replaceObjects fills the access object's array scanners, which the scanner below looks
        // up per array.
        code.replaceObjects(access);

        ReferenceGraphScanner scanner = new ReferenceGraphScanner(access.arrayScanners::get);
        scanner.enqueue(code.primaryBytes);
        scanner.enqueue(code.secondaryBytes);
        // Both arrays are queued but nothing has been drained yet, so work remains.
        assertFalse(scanner.isDone());
        List<Object> parents = new ArrayList<>();
        List<Object> referents = new ArrayList<>();
        scanner.drain((parent, referent) -> {
            parents.add(parent);
            referents.add(referent);
        });

        assertTrue(scanner.isDone());
        // 290 code references take three passes over a 128-slot buffer; none is lost or repeated.
        assertEquals(Arrays.asList(values), referents);
        // The first 290 referents have the code bytes as parent and the last 10 have the data
        // bytes.
        assertTrue(parents.subList(0, 290).stream().allMatch(p -> p == code.primaryBytes));
        assertTrue(parents.subList(290, 300).stream().allMatch(p -> p == code.secondaryBytes));
    }

    @Test
    void scanReportsRebasedIndexAndCompressionFromTheOffsetSignAndStopsWhenRefused() {
        Object[] values = new Object[300];
        UnsafeAccess code = codeWithReferences(values);
        List<String> edges = new ArrayList<>();
        ReferenceEdgeVisitor recorder = new ReferenceEdgeVisitor() {
            @Override
            public boolean visitEdge(Object container, int index, boolean compressed, Object target) {
                // Records each edge as its index, then "c" if compressed, then the target.
                edges.add(index + (compressed ? "c " : " ") + target);
                // Returns false on the third edge, which asks the scan to stop there.
                return edges.size() < 3;
            }

            @Override
            public boolean visitMonitor(Object container, int index, boolean compressed, Object target) {
                // Only plain edges are expected, so any other kind of visit fails the test.
                throw new AssertionError();
            }

            @Override
            public boolean visitDiscovered(Object container, int index, boolean compressed, Object target) {
                throw new AssertionError();
            }

            @Override
            public boolean visitReferent(Object container, int index, boolean compressed, Object target) {
                throw new AssertionError();
            }
        };
        // Reported indices are byte offsets from the start of the array object, so they include
        // the byte array base offset.
        int base = UnsafeAccess.getByteArrayBaseOffset();

        // scanObject returns false because the visitor refused an edge.
        assertFalse(code.scanObject(code.secondaryBytes, recorder));
        // Offsets 512, 513 and 514 are rebased to 0, 1 and 2 within the data array. Only 291 is
        // odd, so only it is reported compressed.
        assertEquals(List.of(base + " value290", (base + 1) + "c value291", (base + 2) + " value292"), edges);
    }
}
