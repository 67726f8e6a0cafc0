/*
 * Visits every object in the collector's regions past the image heap, at a safepoint and with
 * recurring callbacks suspended. visitHeapObjects suspends the callback timer and resumes it in a
 * finally block. walkRegionObjects asks the native collector for each region's bottom and top,
 * writing them into a native buffer. It then steps object by object from bottom to top.
 */
package com.oracle.svm.enterprise.gc.g1;

import com.oracle.svm.core.heap.ObjectVisitor;
import com.oracle.svm.core.heap.RestrictHeapAccess;
import com.oracle.svm.core.hub.LayoutEncoding;
import com.oracle.svm.core.memory.NullableNativeMemory;
import com.oracle.svm.core.nmt.NmtCategory;
import com.oracle.svm.core.thread.RecurringCallbackSupport;
import com.oracle.svm.core.thread.VMOperation;
import com.oracle.svm.enterprise.gc.g1.nativelib.NativeGC;
import com.oracle.svm.enterprise.gc.g1.nativelib.SharedGCStructs;

import jdk.graal.compiler.word.Word;

import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.c.struct.SizeOf;
import org.graalvm.word.Pointer;
import org.graalvm.word.UnsignedWord;

public class HeapWalker {

    /**
     * Created up front so that the failure path does not need to allocate, which walkRegionObjects
     * forbids.
     */
    private static final OutOfMemoryError outOfNativeMemoryError = new OutOfMemoryError("Ran out of native memory while preparing the heap walk.");

    public static void visitHeapObjects(ObjectVisitor visitor) {
        /* Recurring callbacks could allocate, which is not allowed during the heap walk. */
        RecurringCallbackSupport.suspendCallbackTimer("Recurring callbacks could allocate.");
        try {
            walkRegionObjects(visitor);
        } finally {
            RecurringCallbackSupport.resumeCallbackTimer();
        }
    }

    @RestrictHeapAccess(access = RestrictHeapAccess.Access.NO_ALLOCATION, reason = "Allocations could change the heap regions")
    private static void walkRegionObjects(ObjectVisitor visitor) {
        assert RecurringCallbackSupport.isCallbackUnsupportedOrTimerSuspended();
        VMOperation.guaranteeInProgressAtSafepoint("must only be executed at a safepoint");

        HeapRegionLayout regionLayout = ImageSingletons.lookup(HeapRegionLayout.class);
        int heapRegionCount = regionLayout.getRegionCount();
        int imageHeapRegionCount = GcRuntime.getImageHeapInfo().getRegionCount();

        // One boundary struct per heap region; calloc zeroes the buffer, so any entry left
        // unwritten keeps a zero bottom and is skipped below.
        UnsignedWord byteSize = Word.unsigned(heapRegionCount).multiply(SizeOf.get(SharedGCStructs.GCRegionBoundaries.class));
        SharedGCStructs.GCRegionBoundaries regionBoundariesBuffer = (SharedGCStructs.GCRegionBoundaries) NullableNativeMemory.calloc(byteSize, NmtCategory.GC);
        if (regionBoundariesBuffer.isNull()) {
            throw outOfNativeMemoryError;
        }
        try {
            NativeGC.getRegionBoundaries(regionBoundariesBuffer);
            // Starts at imageHeapRegionCount, so the image heap regions are not visited here.
            for (int i = imageHeapRegionCount; i < heapRegionCount; i++) {
                SharedGCStructs.GCRegionBoundaries regionBoundaries = regionBoundariesBuffer.addressOf(i);
                if (regionBoundaries.bottom().equal(0)) {
                    /* Skip regions without a bottom address. */
                    continue;
                }
                Pointer p = regionBoundaries.bottom();
                Word top = regionBoundaries.top();
                while (p.belowThan(top)) {
                    Object o = p.toObject();
                    visitor.visitObject(o);
                    // Each object's end is taken as the next object's start, so the walk relies on
                    // objects being packed without gaps up to top.
                    p = LayoutEncoding.getObjectEndInGC(o);
                }
            }
        } finally {
            // Freed in finally so the buffer is released even if a visitor throws.
            NullableNativeMemory.free(regionBoundariesBuffer);
        }

    }
}
