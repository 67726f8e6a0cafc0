// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.image;

public class ImageHeapLayoutInfo {
    private final long startOffset;
    private final long imageHeapSize;
    private final long readOnlyReferenceOffset;
    private final long readOnlyReferenceSize;
    private final long readOnlyRelocatableOffset;
    private final long readOnlyRelocatableSize;
    private final long writableOffset;
    private final long writableSize;

    public ImageHeapLayoutInfo() {
        this(0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L);
    }

    public ImageHeapLayoutInfo(long startOffset, long imageHeapSize, long readOnlyReferenceOffset, long readOnlyReferenceSize, long readOnlyRelocatableOffset, long readOnlyRelocatableSize,
                    long writableOffset, long writableSize) {
        this.startOffset = startOffset;
        this.imageHeapSize = imageHeapSize;
        this.readOnlyReferenceOffset = readOnlyReferenceOffset;
        this.readOnlyReferenceSize = readOnlyReferenceSize;
        this.readOnlyRelocatableOffset = readOnlyRelocatableOffset;
        this.readOnlyRelocatableSize = readOnlyRelocatableSize;
        this.writableOffset = writableOffset;
        this.writableSize = writableSize;
    }

    public long getStartOffset() {
        return startOffset;
    }

    /** The size of the image heap. */
    public long getSize() {
        return imageHeapSize;
    }
}
