/*
 * Walks every object in the non-image heap regions at a safepoint, passing each to an
 * ObjectVisitor until the visitor returns false. walkHeap pauses recurring callbacks around the
 * walk. walkHeapRegions then has the native collector fill a temporary array of per-region bottom
 * and top addresses and steps object by object from each bottom to its top.
 */
package com.oracle.svm.enterprise.gc.g1;

import com.oracle.svm.core.heap.ObjectVisitor;
import com.oracle.svm.core.heap.RestrictHeapAccess;
import com.oracle.svm.core.hub.LayoutEncoding;
import com.oracle.svm.core.memory.NullableNativeMemory;
import com.oracle.svm.core.nmt.NmtCategory;
import com.oracle.svm.core.thread.ThreadingSupportImpl;
import com.oracle.svm.core.thread.VMOperation;
import com.oracle.svm.enterprise.gc.g1.nativelib.G1NativeBridge;
import com.oracle.svm.enterprise.gc.g1.nativelib.SharedGCStructs.GCRegionBoundaries;

import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.c.struct.SizeOf;
import org.graalvm.word.Pointer;
import org.graalvm.word.UnsignedWord;
import org.graalvm.word.WordFactory;

public class HeapWalker {

    /**
     * Built ahead of time so the failure path can throw without allocating, since walkHeapRegions
     * forbids allocation.
     */
    private static final OutOfMemoryError outOfMemoryError = new OutOfMemoryError("Ran out of native memory while preparing the heap walk.");

    public static void walkHeap(ObjectVisitor visitor) {
        // Pausing first stops callbacks from allocating during the walk, and the finally resumes
        // them even if the visitor throws.
        ThreadingSupportImpl.pauseRecurringCallback("Recurring callbacks could allocate.");
        try {
            walkHeapRegions(visitor);
        } finally {
            ThreadingSupportImpl.resumeRecurringCallback();
        }
    }

    @RestrictHeapAccess(access = RestrictHeapAccess.Access.NO_ALLOCATION, reason = "Allocations could change the heap regions")
    private static void walkHeapRegions(ObjectVisitor visitor) {
        assert ThreadingSupportImpl.isRecurringCallbackPaused();
        VMOperation.guaranteeInProgressAtSafepoint("must only be executed at a safepoint");

        int maxRegionCount = ((G1CommittedMemoryProvider) ImageSingletons.lookup(G1CommittedMemoryProvider.class)).getMaxRegionCount();
        int imageRegionCount = GcRuntime.getImageHeapInfo().getRegionCount();
        // The array is sized for the maximum region count and indexed by region number, exactly as
        // the loop below reads it.
        UnsignedWord sizeInBytes = WordFactory.unsigned(maxRegionCount).multiply(SizeOf.get(GCRegionBoundaries.class));

        // calloc zeroes the array, so any entry the native call leaves untouched reads as bottom 0
        // and is skipped.
        GCRegionBoundaries regionBoundaries = (GCRegionBoundaries) NullableNativeMemory.calloc(sizeInBytes, NmtCategory.GC);
        if (regionBoundaries.isNull()) {
            throw outOfMemoryError;
        }
        try {
            G1NativeBridge.getRegionBoundaries(regionBoundaries);

            /* Walk all heap regions, skipping the image heap. */
            for (int i = imageRegionCount; i < maxRegionCount; i++) {
                GCRegionBoundaries bounds = regionBoundaries.addressOf(i);
                if (bounds.bottom().equal(0)) {
                    /* Skip regions without a bottom address. */
                    continue;
                }
                Pointer objectPtr = (Pointer) bounds.bottom();
                Pointer top = (Pointer) bounds.top();
                while (objectPtr.belowThan(top)) {
                    Object obj = objectPtr.toObject();
                    if (!visitor.visitObject(obj)) {
                        // Returning stops the walk early, and the finally still frees the array.
                        return;
                    }
                    // Each object's end is taken as the next object's start, so the walk relies on
                    // the region being densely filled up to top.
                    objectPtr = LayoutEncoding.getObjectEndInGC(obj);
                }
            }
        } finally {
            NullableNativeMemory.free(regionBoundaries);
        }
    }
}
