// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.heap;

public class Heap {
    public static Heap getHeap() {
        return org.graalvm.nativeimage.ImageSingletons.lookup(Heap.class);
    }

    /** Where the image heap starts in the heap's address space. */
    public int getImageHeapOffsetInAddressSpace() {
        throw new UnsupportedOperationException("the heap exists only in a built image");
    }

    /** The alignment the heap wants for its reserved address space. */
    public int getPreferredAddressSpaceAlignment() {
        throw new UnsupportedOperationException("the heap exists only in a built image");
    }

    private static UnsupportedOperationException imageOnly() {
        return new UnsupportedOperationException("the heap exists only in a built image");
    }

    /**
     * Every query throws in this stub, while a built image answers it.
     */
    public GC getGC() {
        throw imageOnly();
    }

    public RuntimeCodeInfoGCSupport getRuntimeCodeInfoGCSupport() {
        throw imageOnly();
    }

    /** Visits the objects of the image heap and then those the collector holds. */
    public boolean walkObjects(ObjectVisitor visitor) {
        throw imageOnly();
    }

    public boolean walkImageHeapObjects(ObjectVisitor visitor) {
        throw imageOnly();
    }

    public boolean walkCollectedHeapObjects(ObjectVisitor visitor) {
        throw imageOnly();
    }

    /** The size of the protected region before the image heap. */
    public int getImageHeapNullRegionSize() {
        throw imageOnly();
    }

    public boolean isInImageHeap(Object obj) {
        throw imageOnly();
    }

    public boolean isInImageHeap(org.graalvm.word.Pointer ptr) {
        throw imageOnly();
    }

    public boolean isInPrimaryImageHeap(Object obj) {
        throw imageOnly();
    }

    public boolean isInPrimaryImageHeap(org.graalvm.word.Pointer ptr) {
        throw imageOnly();
    }

    /** The number of classes in the image heap. */
    public int getClassCount() {
        throw imageOnly();
    }

    public ObjectHeader getObjectHeader() {
        throw imageOnly();
    }
}
